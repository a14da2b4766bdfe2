/*
 * A stand-in for the SPI server, which can't be had: the server's side of the protocol that
 * SPIServerRequestSecurity speaks. A request's session carries the data and signature ivs and
 * secrets, each RSA-encrypted to the server (OAEP with SHA-512, Base64), and the client's
 * SHA512withRSA signatures of them and of the data body, each AES-encrypted with the signature iv
 * and secret (hex). The data is the body with random padding around it, AES-encrypted with the
 * data iv and secret (hex). A reply is built the same way towards the client's key; without one it
 * goes plain, with only the body's signature in the session.
 */
package spiserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import nerd.mobileidentity.helpers.MCrypt;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class SPIServerProtocol {
	static final String SIGN_MODE = "SHA512withRSA";
	static final String CIPHER_MODE = "RSA/ECB/OAEPWithSHA-512AndMGF1Padding";
	static final String PROVIDER = "SC";

	static {
		if (Security.getProvider(PROVIDER) == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	/** A request that could not be read, with the response code the app knows for it. */
	public static class Refused extends Exception {
		public final int status;

		public Refused(int status, String why) {
			super(status + ": " + why);
			this.status = status;
		}
	}

	/** A request opened: its body and what its signatures must cover. */
	public static class Request {
		public JSONObject data;
		String body, dataIv, dataSecret, signIv, signSecret;
		byte[] dataSig, diSig, dsSig, siSig, ssSig;

		/**
		 * Checks the five signatures with the client's key in the order of the response table:
		 * data, data secret, data iv, sign secret, sign iv. Fails with firstCode plus that index.
		 */
		public void verify(PublicKey client, int firstCode) throws Refused {
			String[] signed = { body, dataSecret, dataIv, signSecret, signIv };
			byte[][] sigs = { dataSig, dsSig, diSig, ssSig, siSig };
			for (int i = 0; i < signed.length; i++)
				if (!SPIServerProtocol.verify(client, signed[i].getBytes(StandardCharsets.UTF_8), sigs[i]))
					throw new Refused(firstCode + i, "signature " + i + " does not verify");
		}
	}

	private final PrivateKey serverKey;
	private final SecureRandom random = new SecureRandom();

	public SPIServerProtocol(PrivateKey serverKey) {
		this.serverKey = serverKey;
	}

	/** Reads a PKCS#8 PEM file (any text before its BEGIN line is ignored). */
	public static PrivateKey readPrivateKey(Path pem) throws IOException {
		String text = new String(Files.readAllBytes(pem), StandardCharsets.US_ASCII);
		int begin = text.indexOf("-----BEGIN PRIVATE KEY-----");
		int end = text.indexOf("-----END PRIVATE KEY-----");
		if (begin < 0 || end < begin)
			throw new IOException(pem + " holds no PKCS#8 PEM private key");
		String b64 = text.substring(begin + 27, end).replaceAll("\\s", "");
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
		} catch (Exception e) {
			throw new IOException(pem + ": " + e, e);
		}
	}

	public static PublicKey publicKey(byte[] x509) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509));
	}

	/** Decrypts and parses a request; the signatures are checked later by Request.verify. */
	public Request open(String data, String session) throws Refused {
		if (data == null || data.isEmpty())
			throw new Refused(110, "no data");
		if (session == null || session.isEmpty())
			throw new Refused(111, "no session");
		JSONObject s;
		try {
			s = (JSONObject) new JSONTokener(session).nextValue();
		} catch (Exception e) {
			throw new Refused(113, "session is no JSON object");
		}
		Request r = new Request();
		r.dataIv = rsaField(s, "di", 116, 114, 115);
		r.dataSecret = rsaField(s, "ds", 119, 117, 118);
		r.signIv = rsaField(s, "si", 122, 120, 121);
		r.signSecret = rsaField(s, "ss", 125, 123, 124);

		MCrypt sign = new MCrypt(r.signIv, r.signSecret);
		r.diSig = aesField(sign, s, "diSig", 127, 126);
		r.dsSig = aesField(sign, s, "dsSig", 129, 128);
		r.siSig = aesField(sign, s, "siSig", 131, 130);
		r.ssSig = aesField(sign, s, "ssSig", 133, 132);
		r.dataSig = aesField(sign, s, "dataSig", 137, 137);

		String padded;
		try {
			padded = new String(new MCrypt(r.dataIv, r.dataSecret).decrypt(data), StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			throw new Refused(134, "data does not decrypt");
		}
		int first = padded.indexOf('{'), last = padded.lastIndexOf('}');
		if (first < 0 || last < first)
			throw new Refused(135, "no body in the data");
		r.body = padded.substring(first, last + 1);
		try {
			r.data = (JSONObject) new JSONTokener(r.body).nextValue();
		} catch (Exception e) {
			throw new Refused(136, "body is no JSON object");
		}
		return r;
	}

	private String rsaField(JSONObject s, String name, int missing, int decode, int decrypt) throws Refused {
		if (!s.has(name))
			throw new Refused(missing, name + " missing");
		byte[] raw;
		try {
			raw = Base64.getDecoder().decode(s.getString(name));
		} catch (Exception e) {
			throw new Refused(decode, name + " is no Base64");
		}
		try {
			Cipher c = Cipher.getInstance(CIPHER_MODE, PROVIDER);
			c.init(Cipher.DECRYPT_MODE, serverKey);
			return new String(c.doFinal(raw), StandardCharsets.US_ASCII);
		} catch (Exception e) {
			throw new Refused(decrypt, name + " does not decrypt");
		}
	}

	private static byte[] aesField(MCrypt crypt, JSONObject s, String name, int missing, int decrypt) throws Refused {
		if (!s.has(name))
			throw new Refused(missing, name + " missing");
		try {
			return crypt.decrypt(s.getString(name));
		} catch (Exception e) {
			throw new Refused(decrypt, name + " does not decrypt");
		}
	}

	static boolean verify(PublicKey key, byte[] signed, byte[] signature) {
		try {
			Signature sig = Signature.getInstance(SIGN_MODE, PROVIDER);
			sig.initVerify(key);
			sig.update(signed);
			return sig.verify(signature);
		} catch (Exception e) {
			return false;
		}
	}

	private byte[] sign(String text) throws Exception {
		Signature sig = Signature.getInstance(SIGN_MODE, PROVIDER);
		sig.initSign(serverKey, random);
		sig.update(text.getBytes(StandardCharsets.UTF_8));
		return sig.sign();
	}

	/**
	 * The reply processIncomingData reads: encrypted to the client's key when there is one;
	 * otherwise plain, which the app reads as 100000 plus the status.
	 */
	public String reply(JSONObject body, PublicKey client) throws Exception {
		String text = body.toString();
		JSONObject s = new JSONObject();
		String data;
		if (client == null) {
			s.put("dataSig", Base64.getEncoder().encodeToString(sign(text)));
			data = text;
		} else {
			String di = randomHex(16), ds = randomHex(32), si = randomHex(16), ss = randomHex(32);
			s.put("di", rsa(client, di));
			s.put("ds", rsa(client, ds));
			s.put("si", rsa(client, si));
			s.put("ss", rsa(client, ss));
			MCrypt signCrypt = new MCrypt(si, ss);
			s.put("diSig", MCrypt.bytesToHex(signCrypt.encrypt(sign(di))));
			s.put("dsSig", MCrypt.bytesToHex(signCrypt.encrypt(sign(ds))));
			s.put("siSig", MCrypt.bytesToHex(signCrypt.encrypt(sign(si))));
			s.put("ssSig", MCrypt.bytesToHex(signCrypt.encrypt(sign(ss))));
			s.put("dataSig", MCrypt.bytesToHex(signCrypt.encrypt(sign(text))));
			// Padding without braces or blanks, which the client cuts off by the outer braces.
			String padded = randomHex(1 + random.nextInt(128)) + text + randomHex(1 + random.nextInt(128));
			data = MCrypt.bytesToHex(new MCrypt(di, ds).encrypt(padded.getBytes(StandardCharsets.UTF_8)));
		}
		JSONObject message = new JSONObject();
		message.put("session", s.toString());
		message.put("data", data);
		return message.toString();
	}

	private String rsa(PublicKey client, String text) throws Exception {
		Cipher c = Cipher.getInstance(CIPHER_MODE, PROVIDER);
		c.init(Cipher.ENCRYPT_MODE, client);
		return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.US_ASCII)));
	}

	private String randomHex(int length) {
		StringBuilder b = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			b.append(Character.forDigit(random.nextInt(16), 16));
		return b.toString();
	}
}
