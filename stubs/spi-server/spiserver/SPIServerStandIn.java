/*
 * A stand-in for the SPI server, which can't be had. It serves the two XML-RPC functions the app
 * calls, "initialize" and "validate", over HTTP on a loopback port, each taking (Integer request
 * version, String data, String session) and answering the String that
 * SPIServerRequestSecurity.processIncomingData reads. It issues accounts as the server's QR codes
 * do ({"u":user id,"k":key id,"o":Base64 of a 16-byte one-time-code secret,"r":reset}), checks
 * their time-based codes (RFC 6238: HMAC-SHA1, 30 s steps, 6 digits, this step or the one
 * before) and hands out each account's encryptionKey. Accounts live in memory, or in one plain
 * file when started from main.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=spiserver.SPIServerStandIn
 *        -Dexec.classpathScope=test -Dexec.args="8765"
 */
package spiserver;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.webserver.WebServer;
import org.json.JSONObject;

public class SPIServerStandIn implements AutoCloseable {
	/** The server's private key; its public half is src/main/assets/spi.server.public.key. */
	public static final String PRIVATE_KEY_FILE = "stubs/spi-server/spi.server.private.key";
	/** Large enough for what SPIAccountData.updatePKI lays out under it. */
	public static final int ENCRYPTION_KEY_BYTES = 4096;

	/** One issued key of a user. */
	public static class Account {
		public final int userId, keyId;
		byte[] secret;           // the one-time-code secret, 16 bytes
		int reset;               // the QR's "r": -1 none, 0 PIN reset, 1 device reset
		byte[] publicKey;        // X.509, from the last accepted "initialize"
		byte[] encryptionKey;    // made at the first accepted "initialize", then kept

		Account(int userId, int keyId) {
			this.userId = userId;
			this.keyId = keyId;
		}

		public String secret() { return Base64.getEncoder().encodeToString(secret); }
		public byte[] secretBytes() { return secret.clone(); }
		public int reset() { return reset; }
		public byte[] publicKey() { return publicKey == null ? null : publicKey.clone(); }
		public byte[] encryptionKey() { return encryptionKey == null ? null : encryptionKey.clone(); }

		/** The QR code's JSON, as SPIAddAccountActivity.parseQR reads it. */
		public String qrJson() {
			JSONObject o = new JSONObject();
			try {
				o.put("u", userId).put("k", keyId).put("o", secret()).put("r", reset);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return o.toString();
		}
	}

	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final SPIServerProtocol protocol;
	private final Path store;
	private final WebServer web;

	/** Starts on 127.0.0.1 at the port (0: any free one), keeping accounts in memory. */
	public SPIServerStandIn(int port) throws IOException {
		this(port, null);
	}

	/** As above, keeping accounts in the file store (read now if it exists, written on change). */
	public SPIServerStandIn(int port, Path store) throws IOException {
		protocol = new SPIServerProtocol(SPIServerProtocol.readPrivateKey(Paths.get(PRIVATE_KEY_FILE)));
		this.store = store;
		if (store != null && Files.exists(store))
			load();
		web = new WebServer(port, InetAddress.getByName("127.0.0.1"));
		XmlRpcHandlerMapping mapping = name -> {
			if (!name.equals("initialize") && !name.equals("validate"))
				throw new XmlRpcNoSuchHandlerException("No such function: " + name);
			XmlRpcHandler handler = request -> {
				Object[] params = new Object[request.getParameterCount()];
				for (int i = 0; i < params.length; i++)
					params[i] = request.getParameter(i);
				return call(name, params);
			};
			return handler;
		};
		web.getXmlRpcServer().setHandlerMapping(mapping);
		web.start();
	}

	public int getPort() {
		return web.getPort();
	}

	/** What SPIServerRequest.vServerHostName is set to. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	@Override
	public void close() {
		web.shutdown();
	}

	/** Issues a new user's first key: the QR JSON, with reset -1 as for a fresh account. */
	public synchronized String issueAccount() {
		int userId = 1001;
		for (Account a : accounts.values())
			userId = Math.max(userId, a.userId + 1);
		return reissueAccount(userId, 1, -1);
	}

	/**
	 * Issues (again) the user's key with a new secret and the reset flag (-1 none, 0 PIN reset, 1
	 * device reset), as the server's QR for a forgotten PIN or a new device. A stored
	 * encryptionKey stays.
	 */
	public synchronized String reissueAccount(int userId, int keyId, int reset) {
		Account a = accounts.computeIfAbsent(userId + "/" + keyId, id -> new Account(userId, keyId));
		a.secret = new byte[16];
		random.nextBytes(a.secret);
		a.reset = reset;
		save();
		return a.qrJson();
	}

	/** The account, or null. */
	public synchronized Account getAccount(int userId, int keyId) {
		return accounts.get(userId + "/" + keyId);
	}

	public synchronized List<Account> getAccounts() {
		return new ArrayList<>(accounts.values());
	}

	/** The RFC 6238 code of the secret at the 30-second step. */
	public static String otpCode(byte[] secret, long step) throws Exception {
		byte[] counter = new byte[8];
		for (int i = 7; i >= 0; i--, step >>= 8)
			counter[i] = (byte) step;
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret, "RAW"));
		byte[] h = mac.doFinal(counter);
		int o = h[h.length - 1] & 0x0f;
		int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
		return String.format("%06d", bin % 1000000);
	}

	private static boolean codeMatches(byte[] secret, String code) throws Exception {
		long step = System.currentTimeMillis() / 1000 / 30;
		return code != null && (code.equals(otpCode(secret, step)) || code.equals(otpCode(secret, step - 1)));
	}

	/**
	 * One XML-RPC call: the reply string, whatever happens. A request refused before its sender is
	 * known (unreadable, unknown account, signatures that do not verify) is answered plain.
	 */
	private String call(String function, Object[] params) {
		try {
			return handle(function, params);
		} catch (SPIServerProtocol.Refused r) {
			System.err.println("spi-server stand-in: " + function + " refused " + r.getMessage());
			return status(r.status, null);
		} catch (Exception e) {
			e.printStackTrace();
			return status(1, null);
		}
	}

	private String handle(String function, Object[] params) throws Exception {
		if (params.length != 3)
			throw new SPIServerProtocol.Refused(101, params.length + " parameters");
		if (!(params[0] instanceof Integer) || !(params[1] instanceof String) || !(params[2] instanceof String))
			throw new SPIServerProtocol.Refused(100, "parameters are not (int, string, string)");
		if ((Integer) params[0] != 1)
			throw new SPIServerProtocol.Refused(2, "request version " + params[0]);
		SPIServerProtocol.Request request = protocol.open((String) params[1], (String) params[2]);
		return function.equals("initialize") ? initialize(request) : validate(request);
	}

	private synchronized String initialize(SPIServerProtocol.Request request) throws Exception {
		byte[] keyBytes;
		PublicKey client;
		try {
			keyBytes = Base64.getDecoder().decode(request.data.getString("publicKey"));
			client = SPIServerProtocol.publicKey(keyBytes);
		} catch (Exception e) {
			throw new SPIServerProtocol.Refused(6, "no valid publicKey");
		}
		request.verify(client, 600);
		JSONObject forPart = request.data.optJSONObject("for");
		if (forPart == null)
			return status(135, client);
		Account a = accounts.get(forPart.optInt("userid") + "/" + forPart.optInt("keyid"));
		if (a == null)
			return status(607, client);
		if (!codeMatches(a.secret, forPart.optString("otpCode", null)))
			return status(605, client);
		a.publicKey = keyBytes;
		if (a.encryptionKey == null) {
			a.encryptionKey = new byte[ENCRYPTION_KEY_BYTES];
			random.nextBytes(a.encryptionKey);
		}
		save();
		return status(0, client);
	}

	private synchronized String validate(SPIServerProtocol.Request request) throws Exception {
		JSONObject forPart = request.data.optJSONObject("for");
		if (forPart == null)
			throw new SPIServerProtocol.Refused(700, "no for part");
		Account a = accounts.get(forPart.optInt("userid") + "/" + forPart.optInt("keyid"));
		if (a == null)
			throw new SPIServerProtocol.Refused(701, "unknown user or key");
		if (a.publicKey == null)
			throw new SPIServerProtocol.Refused(711, "key never initialized");
		PublicKey client = SPIServerProtocol.publicKey(a.publicKey);
		request.verify(client, 704);
		if (!codeMatches(a.secret, forPart.optString("otpCode", null)))
			return status(709, client);
		JSONObject body = new JSONObject().put("status", 0)
				.put("encryptionKey", Base64.getEncoder().encodeToString(a.encryptionKey));
		return protocol.reply(body, client);
	}

	/** A reply with only a status: encrypted to the client, or plain when there is no key. */
	private String status(int status, PublicKey client) {
		try {
			return protocol.reply(new JSONObject().put("status", status), client);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// The file: one account a line, "userid keyid secret reset publicKey encryptionKey", Base64 or "-".

	private void load() throws IOException {
		for (String line : Files.readAllLines(store, StandardCharsets.US_ASCII)) {
			String[] f = line.trim().split(" ");
			if (f.length != 6)
				continue;
			Account a = new Account(Integer.parseInt(f[0]), Integer.parseInt(f[1]));
			a.secret = Base64.getDecoder().decode(f[2]);
			a.reset = Integer.parseInt(f[3]);
			a.publicKey = f[4].equals("-") ? null : Base64.getDecoder().decode(f[4]);
			a.encryptionKey = f[5].equals("-") ? null : Base64.getDecoder().decode(f[5]);
			accounts.put(a.userId + "/" + a.keyId, a);
		}
	}

	private void save() {
		if (store == null)
			return;
		StringBuilder b = new StringBuilder();
		for (Account a : accounts.values())
			b.append(a.userId).append(' ').append(a.keyId).append(' ').append(a.secret()).append(' ').append(a.reset)
					.append(' ').append(a.publicKey == null ? "-" : Base64.getEncoder().encodeToString(a.publicKey))
					.append(' ').append(a.encryptionKey == null ? "-" : Base64.getEncoder().encodeToString(a.encryptionKey))
					.append('\n');
		try {
			if (store.getParent() != null)
				Files.createDirectories(store.getParent());
			Files.write(store, b.toString().getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Arguments: [port, default 8765] [accounts file, default target/spi-server-accounts.txt]. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		Path store = Paths.get(args.length > 1 ? args[1] : "target/spi-server-accounts.txt");
		SPIServerStandIn server = new SPIServerStandIn(port, store);
		JSONObject qr = new JSONObject(server.issueAccount());
		System.out.println("SPI server stand-in at " + server.getUrl() + " (SPIServerRequest.vServerHostName)");
		System.out.println("accounts kept in " + store.toAbsolutePath());
		System.out.println("new account, QR JSON: " + qr);
		System.out.println("  user id: " + qr.getInt("u"));
		System.out.println("  key id:  " + qr.getInt("k"));
		System.out.println("  secret:  " + qr.getString("o"));
		System.out.println("Ctrl-C stops it.");
		Thread.currentThread().join();
	}
}
