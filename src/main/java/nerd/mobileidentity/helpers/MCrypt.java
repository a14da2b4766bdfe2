package nerd.mobileidentity.helpers;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with a 16-character iv and a 32-character key (AES-256). There is no padding
 * scheme: data is filled up with zero bytes to a whole number of blocks, and decrypt returns the
 * blocks with those zeros still in place. A wrong key gives wrong bytes, not an exception.
 */
public class MCrypt {
	private IvParameterSpec vIV = null;
	private SecretKeySpec vKey = null;

	public MCrypt(String iv, String key) {
		vIV = new IvParameterSpec(iv.getBytes());
		vKey = new SecretKeySpec(key.getBytes(), "AES");
	}

	public byte[] encrypt(String text) throws Exception {
		return encrypt(text.getBytes());
	}

	public byte[] encrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, vKey, vIV);
		return cipher.doFinal(padWithZeros(data));
	}

	/**
	 * Takes the hex text encrypt's bytes were written as by bytesToHex.
	 */
	public byte[] decrypt(String hex) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, vKey, vIV);
		return cipher.doFinal(hexToBytes(hex));
	}

	/**
	 * Two lower-case hex digits per byte.
	 */
	public static String bytesToHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
			sb.append(Character.forDigit(b & 0x0f, 16));
		}
		return sb.toString();
	}

	private static byte[] hexToBytes(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4) | Character.digit(hex.charAt(i * 2 + 1), 16));
		}
		return data;
	}

	// Data already a whole number of blocks long gets no extra block.
	private static byte[] padWithZeros(byte[] data) {
		int length = (data.length + 15) / 16 * 16;
		byte[] padded = new byte[length];
		System.arraycopy(data, 0, padded, 0, data.length);
		return padded;
	}
}
