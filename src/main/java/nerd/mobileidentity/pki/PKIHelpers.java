/*
 * Shared constants for the signing provider name and algorithm, plus two parsers that turn bytes
 * or a stream into an X.509 certificate. The static block registers the Bouncy Castle provider
 * class from the SpongyCastle package when this class first loads. Both parsers return null for
 * null input, and on any parse failure they print the stack trace and return null.
 */
package nerd.mobileidentity.pki;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class PKIHelpers
{
	/**
	 * Provider name matching the "SC" string passed to the CMS and cert store calls in this
	 * package.
	 */
	public static final String vSignProvider = "SC";
	public static final String vSignMode = "SHA512withRSA";

	static
	{
		Security.addProvider(new BouncyCastleProvider());
	}

	public static Certificate certFromBytes(byte[] certBytes)
	{
		if (certBytes == null) return null;
		Certificate cert = null;
		try
		{
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			InputStream certData = new ByteArrayInputStream(certBytes);
			cert = certFactory.generateCertificate(certData);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return cert;
	}

	public static Certificate certFromStream(InputStream certStream)
	{
		if (certStream == null) return null;
		Certificate cert = null;
		try
		{
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			cert = certFactory.generateCertificate(certStream);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return cert;
	}

}
