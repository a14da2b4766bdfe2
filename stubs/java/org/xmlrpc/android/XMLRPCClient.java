/*
 * A stand-in for the android-xmlrpc client library, which no registry here serves. It hands each
 * call on to the Apache XML-RPC client over HTTP, as plain XML-RPC without Apache's extensions.
 * Structs come back as HashMap, arrays as Object[], strings as String.
 */
package org.xmlrpc.android;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class XMLRPCClient {
	private XmlRpcClient cClient = null;

	public XMLRPCClient(String url) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(new URL(url));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
		config.setEnabledForExtensions(false);
		cClient = new XmlRpcClient();
		cClient.setConfig(config);
	}

	public Object call(String method, Object... params) throws XMLRPCException {
		try {
			return cClient.execute(method, params);
		} catch (XmlRpcException e) {
			throw new XMLRPCException(e);
		}
	}
}
