/*
 * Unwraps incoming CMS data in up to two layers: an enveloped layer is decrypted with a local
 * account's key, then a signed layer is checked against stored certificates and its content is
 * extracted. beforeEverything runs first and picks the account whose certificate serial matches a
 * recipient, storing it in vAccount. pkiPerform then parses the data again, decrypts it for that
 * account, and tries to read the result as signed data. Each layer is optional, and a parse
 * failure simply means "not encrypted" or "not signed". pkiComplete reports the plain content and
 * three flags to the handler.
 */
package nerd.mobileidentity.pki;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.mail.internet.SharedInputStream;
import javax.mail.util.SharedByteArrayInputStream;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.certificates.LocalCertificate;
import nerd.mobileidentity.helpers.Errors;

import org.spongycastle.cms.CMSEnvelopedDataParser;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSTypedStream;
import org.spongycastle.cms.KeyTransRecipientId;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.RecipientInformationStore;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;

public class PKICMSParse extends PKIOperation
{
	private PKICMSParseHandler cHandler = null;
	private SharedInputStream vData = null;
	private SharedInputStream vDecryptedData = null;
	private Boolean vDataIsSigned = false;
	private Boolean vDataIsEncrypted = false;
	private Boolean vDataSignatureVerified = false;
	private String vDataExtension = "";

	public PKICMSParse(PKICMSParseHandler context, SharedInputStream data)
	{
		// The handler is cast both to Activity here and to Context in beforeEverything, so it must
		// be both.
		super((Activity) context);

		this.cHandler = context;
		this.vData = data;

		// Four steps, whichever layers the data turns out to have.
		this.PKI_STEPS = 4;
	}

	@Override
	protected void beforeEverything()
	{
		CMSEnvelopedDataParser cms = null;
		try
		{
			// newStream(0, -1) opens a fresh stream over the whole shared input, so pkiPerform can
			// parse it again from the start.
			cms = new CMSEnvelopedDataParser(this.vData.newStream(0, -1));
		}
		catch (Exception ex)
		{ }

		// A parse failure leaves cms null, which is taken to mean the data is not enveloped, and
		// vAccount is left untouched.
		if (cms != null)
		{
			// Pick the local account whose certificate is one of the recipients
			this.vDataIsEncrypted = true;
			RecipientInformationStore recipients = cms.getRecipientInfos();
			Collection<RecipientInformation> c = recipients.getRecipients();
			Iterator<RecipientInformation> it = c.iterator();
			ArrayList<MobileIdentityAccount> dataList = MobileIdentityAccount.getAllAccounts((Context) this.cHandler, true);
			MobileIdentityAccount account = null;

			while (it.hasNext())
			{
				RecipientInformation recipient = it.next();

				// Recipient IDs are read as key-transport IDs, and their serial number is the key
				// matched against each local account's certificate serial.
				BigInteger serial = ((KeyTransRecipientId) recipient.getRID()).getSerialNumber();
				Iterator<MobileIdentityAccount> accounts = dataList.iterator();
				// A non-matching account is reset to null, so the inner loop keeps going and the
				// outer break fires only on a real match. For example, with recipients 5 and 9 and
				// one account with serial 9, serial 5 finds nothing and serial 9 matches and stops
				// the search.
				while (accounts.hasNext() && account == null)
				{
					account = accounts.next();
					if (!account.getCertificateSerial().equals(serial)) account = null;
				}

				if (account != null) break;
			}

			if (account != null)
			{
				Errors.log("found account! ;)");
				this.vAccount = account;
			}
		}
	}

	@Override
	protected void pkiInit()
	{
	}

	@Override
	protected Integer pkiPerform()
	{
		this.publishProgress(
				this.cContext.getString(R.string.warming_up),
				this.cContext.getString(R.string.processing_envelope)
		);

		CMSEnvelopedDataParser cms = null;
		try
		{
			// The parser from beforeEverything is not kept, so the data is parsed again here from
			// a new stream.
			cms = new CMSEnvelopedDataParser(this.vData.newStream(0, -1));
		}
		catch (Exception ex)
		{
		}

		if (cms != null)
		{
			RecipientInformationStore recipients = cms.getRecipientInfos();
			Collection<RecipientInformation> c = recipients.getRecipients();
			Iterator<RecipientInformation> it = c.iterator();

			this.publishProgress(this.cContext.getString(R.string.decrypting_data));
			while (it.hasNext())
			{
				RecipientInformation recipient = it.next();

				BigInteger serial = ((KeyTransRecipientId) recipient.getRID()).getSerialNumber();
				// Only the recipient entry whose serial equals the chosen account's serial is
				// decrypted; every other entry is skipped.
				if (this.vAccount != null && serial.equals(this.vAccount.getCertificateSerial()))
				{
					try
					{
						CMSTypedStream recData = recipient.getContentStream(this.vAccount.getPrivateKey(), "SC");

						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// Copies the decrypted content into memory one byte at a time until read
						// returns -1.
						while (true)
						{
							int nextByte = recData.getContentStream().read();
							if (nextByte == -1) break;
							bos.write(nextByte);
						}
						bos.flush();

						this.vDecryptedData = new SharedByteArrayInputStream(bos.toByteArray());

						if (bos != null) bos.close();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						return PKIErrors.CMS_PARSE_DECRYPTION_ERROR;
					}
				}
			}

			// Enveloped data with no entry for the chosen account, or with no account chosen at
			// all, stops here with an error code.
			if (this.vDecryptedData == null) return PKIErrors.CMS_PARSE_NO_CERT_TO_DECRYPT;
		}
		else
		{
			this.publishProgress(this.cContext.getString(R.string.not_encrypted));
			// When the data is not enveloped, the input itself is passed on as possibly signed
			// data.
			this.vDecryptedData = this.vData;
		}

		CMSSignedData signedData = null;
		try
		{
			// If this does not parse as signed data, signedData stays null and vDecryptedData is
			// handed on unchanged.
			signedData = new CMSSignedData(this.vDecryptedData.newStream(0, -1));
		}
		catch (Exception ex)
		{
		}

		if (signedData != null) {
			try {
				SignerInformationStore signers = signedData.getSignerInfos();
				this.vDataSignatureVerified = false;
				// The data is marked signed before any check; verified becomes true only after one
				// signer passes against a stored certificate.
				this.vDataIsSigned = true;

				this.publishProgress(this.cContext.getString(R.string.verifying_incoming_data));

				Collection<SignerInformation> signersSigners = signers.getSigners();
				Iterator signersIterator = signersSigners.iterator();
				while (signersIterator.hasNext()) {
					SignerInformation signer = (SignerInformation) signersIterator.next();
					LocalCertificate localCert;
					// Looks up a stored certificate by the signer's serial number; signers with no
					// stored certificate are skipped.
					localCert = new LocalCertificate(
							this.cContext,
							"SELECT * FROM {mytable} WHERE certserial = '" + signer.getSID().getSerialNumber() + "'"
					);
					if (localCert.hasLoaded()) {
						if (signer.verify(localCert.getCertificate().getPublicKey(), "SC")) {
							this.vDataSignatureVerified = true;
							break;
						}
					}
				}

				// Replaces the output with the content embedded in the signed structure, so the
				// handler gets the original bytes whether or not verification succeeded.
				byte[] content = (byte[]) signedData.getSignedContent().getContent();
				this.vDecryptedData = new SharedByteArrayInputStream(content);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// Any failure while reading signers, looking up certificates or extracting the
				// content ends with this code.
				return PKIErrors.CMS_PARSE_COULD_NOT_IDENTIFY_SIGNATURE;
			}
		}
		else
		{
			this.publishProgress(this.cContext.getString(R.string.not_signed));
		}

		this.publishProgress(this.cContext.getString(R.string.done));

		return 0;
	}

	@Override
	protected void pkiComplete()
	{
		this.cHandler.envelopeParsingComplete(this.vDecryptedData, this.vDataExtension, this.vDataIsEncrypted, this.vDataIsSigned, this.vDataSignatureVerified);
	}
}
