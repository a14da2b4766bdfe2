package nerd.mobileidentity;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import nerd.mobileidentity.modules.spi.SPIAccountData;
import nerd.mobileidentity.modules.spi.requests.SPIServerRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import spiserver.SPIServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScratchStandInCheckTest {
	@Test
	public void roundTrip() throws Exception {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		try (SPIServerStandIn server = new SPIServerStandIn(0)) {
			SPIServerRequest.vServerHostName = server.getUrl();
			JSONObject qr = new JSONObject(server.issueAccount());
			int u = qr.getInt("u"), k = qr.getInt("k");
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			KeyPair kp = g.generateKeyPair();
			SPIAccountData acct = new SPIAccountData(ctx, u, k, kp, Base64.getDecoder().decode(qr.getString("o")), "123456");

			SPIServerRequest r = new SPIServerRequest(null, ctx, acct);
			r.data().put("publicKey", Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()));
			assertEquals(Integer.valueOf(0), r.submit("initialize", "123456"));

			r = new SPIServerRequest(null, ctx, acct);
			assertEquals(Integer.valueOf(0), r.submit("validate", "123456"));
			assertArrayEquals(server.getAccount(u, k).encryptionKey(), Base64.getDecoder().decode(r.getIncomingData().getString("encryptionKey")));

			r = new SPIServerRequest(null, ctx, acct);
			assertEquals(Integer.valueOf(709), r.submit("validate", "654321"));

			SPIAccountData other = new SPIAccountData(ctx, u, k + 1, kp, Base64.getDecoder().decode(qr.getString("o")), "123456");
			r = new SPIServerRequest(null, ctx, other);
			assertEquals(Integer.valueOf(100701), r.submit("validate", "123456"));

			r = new SPIServerRequest(null, ctx, other);
			r.data().put("publicKey", Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()));
			assertEquals(Integer.valueOf(607), r.submit("initialize", "123456"));

			// PIN reset: new secret, new key; the encryptionKey stays.
			byte[] ek = server.getAccount(u, k).encryptionKey();
			JSONObject qr2 = new JSONObject(server.reissueAccount(u, k, 0));
			KeyPair kp2 = g.generateKeyPair();
			acct.reset(kp2, Base64.getDecoder().decode(qr2.getString("o")), "999999");
			r = new SPIServerRequest(null, ctx, acct);
			r.data().put("publicKey", Base64.getEncoder().encodeToString(kp2.getPublic().getEncoded()));
			assertEquals(Integer.valueOf(0), r.submit("initialize", "999999"));
			r = new SPIServerRequest(null, ctx, acct);
			assertEquals(Integer.valueOf(0), r.submit("validate", "999999"));
			assertArrayEquals(ek, Base64.getDecoder().decode(r.getIncomingData().getString("encryptionKey")));
			System.out.println("SCRATCH OK");
		}
	}
}
