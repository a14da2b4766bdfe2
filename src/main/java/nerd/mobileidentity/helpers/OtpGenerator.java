package nerd.mobileidentity.helpers;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time codes as in RFC 6238: HMAC-SHA1 over the number of 30-second steps since
 * the Unix epoch, cut down to 6 decimal digits.
 */
public class OtpGenerator {
	private static final int TIME_STEP_SECONDS = 30;
	private static final int DIGITS = 6;

	private byte[] vSecret = null;

	public OtpGenerator(byte[] secret) {
		this.vSecret = secret;
	}

	/**
	 * The code for the current time step, left-padded with zeros to 6 digits.
	 */
	public String generateTimeoutCode() throws GeneralSecurityException {
		return generateCode(System.currentTimeMillis() / 1000 / TIME_STEP_SECONDS);
	}

	private String generateCode(long step) throws GeneralSecurityException {
		// The step count goes in as 8 bytes, most significant first.
		byte[] counter = new byte[8];
		for (int i = 7; i >= 0; i--) {
			counter[i] = (byte) (step & 0xff);
			step >>= 8;
		}

		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(vSecret, "RAW"));
		byte[] hash = mac.doFinal(counter);

		// Dynamic truncation: the low 4 bits of the last byte pick where 31 bits are read.
		int offset = hash[hash.length - 1] & 0x0f;
		int binary = ((hash[offset] & 0x7f) << 24)
				| ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8)
				| (hash[offset + 3] & 0xff);

		String code = Integer.toString(binary % 1000000);
		while (code.length() < DIGITS) {
			code = "0" + code;
		}
		return code;
	}
}
