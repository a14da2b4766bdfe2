/*
 * A stand-in for the android-xmlrpc client library, which no registry here serves: the exception
 * XMLRPCClient.call throws for any failed call.
 */
package org.xmlrpc.android;

public class XMLRPCException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLRPCException(Exception e) {
		super(e);
	}
}
