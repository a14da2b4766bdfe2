/*
 * Creates a new RSA key and a certificate signing request for one name and email address, then
 * saves the request as a PEM file. On the background thread, pkiPerform makes a 2048-bit key pair
 * with the "SC" provider and stores it on the account under the given name. It then builds a
 * PKCS#10 request whose subject is CN=name and whose extension request carries the email as a
 * subject alternative name, signs it with SHA512withRSA and writes it to a time-stamped .csr file.
 * When the task returns 0, pkiComplete saves the account and passes the file path to the activity.
 */
package nerd.mobileidentity.pki;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.pki.actions.PKINewCertificateActivity;

import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.Attribute;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.jce.PKCS10CertificationRequest;
import org.spongycastle.openssl.PEMWriter;

public class PKINewCertificate
extends PKIOperation 
{
	/**
	 * The activity that receives the saved file's path, kept with its concrete type because the
	 * base class holds only a plain Activity.
	 */
	private PKINewCertificateActivity cHandler = null;
	private String vName = null;
	private String vEmail = null;
	private KeyPair vKeyPair = null;
	private String vFileName = null;
	private static final String vSaveLocation = "/sdcard/data/nerd.mobileidentity/requests/";
	
	public PKINewCertificate(PKINewCertificateActivity context, MobileIdentityAccount account, String name, String email)
	{
		super(context,account);
		cHandler=context;
		vName=name;
		vEmail=email;
		// The five publishProgress calls in pkiPerform each advance the dialog by one step, and
		// onPreExecute calls progressShow(0), so the dialog's total is 5 + 0 = 5.
		PKI_STEPS = 5;
	}

	@Override
	protected void beforeExecution()
	{
		
	}
	
	@Override
	protected void pkiInit()
	{
		
	}
	
	@Override
	protected Integer pkiPerform() 
	{
		// With two strings, onProgressUpdate shows the second one as the operation label, because
		// it is not "final".
		publishProgress(cContext.getString(R.string.generating_new_key),cContext.getString(R.string.certificate_signing_request));
		try
		{
			KeyPairGenerator keyPairGenerator = 
				KeyPairGenerator.getInstance("RSA", "SC");
			keyPairGenerator.initialize(2048);
			vKeyPair = keyPairGenerator.genKeyPair();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchProviderException e)
		{
			e.printStackTrace();
		}
		publishProgress(cContext.getString(R.string.storing_new_key));
		// The key pair is stored before the request is built, while vAccount.save() runs only
		// later in pkiComplete, and only on status 0.
		vAccount.storePKI(vKeyPair,vName);
		publishProgress(cContext.getString(R.string.generating_request));
		try 
		{
		// The email is carried as an rfc822Name, the general-name form for mail addresses.
		GeneralNames subjectAltName = new GeneralNames(
				new GeneralName(GeneralName.rfc822Name, vEmail));

		Vector oids = new Vector();
		Vector values = new Vector();

		oids.add(X509Extensions.SubjectAlternativeName);
		// The extension is marked non-critical, and its value is the DER encoding of the
		// GeneralNames wrapped in an octet string.
		values.add(new X509Extension(false, new DEROctetString(subjectAltName)));

		X509Extensions extensions = new X509Extensions(oids, values);

		// A CSR asks the CA for extensions through the PKCS#9 extensionRequest attribute, and this
		// set is passed as the request's attributes.
		Attribute attribute = new Attribute(
				PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
				new DERSet(extensions));
		
		// The subject holds only CN=name. It is built as a Spongy Castle X500Name and re-encoded
		// as an X500Principal, because that is the type this PKCS10CertificationRequest
		// constructor takes.
		X500Principal subjectName = new X500Principal(new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, vName).build().getEncoded());
			// Signing with the new private key binds the request to the public key it contains.
			PKCS10CertificationRequest kpGen = new PKCS10CertificationRequest(
					"SHA512WITHRSA", 
					subjectName, 
					vKeyPair.getPublic(), 
					new DERSet(attribute), 
					vKeyPair.getPrivate());
			vFileName = vSaveLocation;
			// The return value of mkdirs is not checked, so if the directory cannot be made,
			// FileWriter throws IOException, which ends in NEW_CERT_IO_ERROR.
			new File(vSaveLocation).mkdirs();
			// The file name is local time, for example 14:05:09 gives a time part of "14-05-09".
			vFileName += new SimpleDateFormat("yyyy-MM-dd.HH-mm-ss")
				.format(new Date()) + ".csr";
			publishProgress(cContext.getString(R.string.saving_request));
			FileWriter fcsr = new FileWriter(vFileName);
			// PEMWriter wraps the FileWriter, so closing it at the end of the try also closes the
			// file.
			try (PEMWriter pemWriter = new PEMWriter(fcsr)) {
				pemWriter.writeObject(kpGen);
			}
		} 
		catch (InvalidKeyException e) 
		{
			e.printStackTrace();
			// Each checked exception maps to its own PKIErrors code, and onPostExecute sends any
			// non-zero code to pkiError instead of pkiComplete.
			return PKIErrors.NEW_CERT_INVALID_KEY;
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
			return PKIErrors.NEW_CERT_INVALID_ALGO;
		} 
		catch (NoSuchProviderException e) 
		{
			e.printStackTrace();
			return PKIErrors.NEW_CERT_INVALID_PROVIDER;
		} 
		catch (SignatureException e) 
		{
			e.printStackTrace();
			return PKIErrors.NEW_CERT_SIGNATURE_ERROR;
		} catch (IOException e) 
		{
			e.printStackTrace();
			return PKIErrors.NEW_CERT_IO_ERROR;
		}
		publishProgress(cContext.getString(R.string.done));
		// Only 0 makes onPostExecute call pkiComplete.
		return 0;
	}

	@Override
	protected void pkiComplete()
	{
		vAccount.save();
		// vFileName is the full path of the written .csr file.
		cHandler.generationComplete(vFileName);
	}

}
