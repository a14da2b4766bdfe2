/*
 * A stand-in for the Base64 coder of the android-xmlrpc client library, which no registry here
 * serves. It hands on to java.util.Base64: the standard alphabet, with padding.
 */
package org.xmlrpc.android;

import java.util.Base64;

public class Base64Coder {
	public static char[] encode(byte[] in) {
		return Base64.getEncoder().encodeToString(in).toCharArray();
	}

	/**
	 * Throws IllegalArgumentException for text that is not valid Base64.
	 */
	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}
}
