/*
 * Signs a PDF read from a shared stream with the account's key and certificate through the iText
 * PdfStamper signature API. It writes the result to a file and reports that file name to the
 * handler. The output either reuses the given name or gets a ".signed.pdf" suffix, and an optional
 * visible signature box can be placed on page 1. IO and document errors map to separate codes.
 */
package nerd.mobileidentity.pki;

import android.app.Activity;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.mail.internet.SharedInputStream;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;

public class PKISignPdf
		extends PKIOperation {

	private PKISignPdfHandler	cHandler	= null;

	private SharedInputStream	vPDF		= null;
	private String				vPDFName	= "";
	private Boolean				vOverwrite	= false;
	private Boolean				vAppearance	= false;
	private String				vReason		= "";
	private String				vLocation	= "";
	private String				vSignedPDF	= "";


	public PKISignPdf(PKISignPdfHandler pHandler, MobileIdentityAccount pAccount, SharedInputStream pPDF, String pPDFName, Boolean pOverwrite, Boolean pApplyAppearance, String pReason, String pLocation) {
		super((Activity) pHandler, pAccount);
		cHandler = pHandler;
		PKI_STEPS = 3;
		vPDF = pPDF;
		vPDFName = pPDFName;
		vOverwrite = pOverwrite;
		vAppearance = pApplyAppearance;
		vReason = pReason;
		vLocation = pLocation;
	}


	@Override
	protected void pkiInit() {
		// nothing to do...
	}


	@Override
	protected Integer pkiPerform() {
		return sign(vAccount.getPrivateKey());
	}


	@Override
	protected void pkiComplete() {
		cHandler.signComplete(vSignedPDF);
	}


	public Certificate getCertificate() {
		return vAccount.getCertificate();
	}


	public Integer sign(PrivateKey mykey) {

		try {
			publishProgress(cContext.getString(R.string.signature_mode), cContext.getString(R.string.pdf_signing));

			// Create a PdfReader bound to originalFile
			PdfReader reader = new PdfReader(vPDF.newStream(0, -1));

			// Create a stamper that will copy the document to a new file
			String fname = vPDFName;
			if (!vOverwrite) {
				// This removes the last four characters, expected to be ".pdf", so "report.pdf"
				// becomes "report.signed.pdf".
				fname = fname.substring(0, fname.length() - 4) + ".signed.pdf";
			}
			// The name is recorded before writing, so it names the target even if signing fails
			// afterwards.
			vSignedPDF = fname;

			FileOutputStream fop = new FileOutputStream(fname);

			publishProgress(cContext.getString(R.string.signing_pdf_file));
			// The '\0' version argument keeps the original PDF version in the signed copy.
			PdfStamper stp = PdfStamper.createSignature(reader, fop, '\0');

			PdfSignatureAppearance sap = stp.getSignatureAppearance();
			Certificate[] chain = { vAccount.getCertificate() };
			// The chain holds only the account certificate, and the null argument passes no CRLs.
			sap.setCrypto(vAccount.getPrivateKey(), chain, null, PdfSignatureAppearance.WINCER_SIGNED);

			sap.setReason(vReason);
			sap.setLocation(vLocation);
			if (vAppearance) {
				// A visible signature in the lower left corner of the first page.
				sap.setVisibleSignature(new Rectangle(36, 36, 236, 96), 1, null);
			}

			// Close the PdfStamper instance
			stp.close();

		} catch (IOException e) {
			e.printStackTrace();
			return PKIErrors.PDF_IO_ERROR;
		} catch (DocumentException e) {
			e.printStackTrace();
			return PKIErrors.PDF_SIGN_ERROR;
		}

		publishProgress(cContext.getString(R.string.done));
		return 0;

	}
}
