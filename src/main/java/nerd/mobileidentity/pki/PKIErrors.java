/*
 * Numeric error codes for the PKI operations, each mapped to a localized message, with error
 * display routed to the PKI error screen. Codes are grouped by operation: 100, 200 and 1001–1005
 * for verification, 1100s for PDF, 1200s for CMS creation, 1300s for CMS parsing, 1400s for new
 * certificates, 1500s for signing, 1600s for S/MIME creation and 1700s for S/MIME parsing. The
 * constructor builds the message table once and stores it read-only in the inherited
 * vErrorMessages. Both showErrorResult overloads set the error activity class before delegating to
 * the base class.
 */
package nerd.mobileidentity.pki;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nerd.mobileidentity.R;
import nerd.mobileidentity.helpers.Errors;
import nerd.mobileidentity.pki.actions.PKIErrorActivity;

public class PKIErrors extends Errors
{
	/**
	 * No code may be 0, because operations such as createEnvelope and PKICMSParse.pkiPerform
	 * return 0 for success.
	 */
	public static final int VERIFY_SIGNING_ERROR = 100;
	public static final int VERIFY_SIGNATURE_VERIFICATION_ERROR = 200;
	public static final int VERIFY_CERTIFICATE_INVALID = 1001;
	public static final int VERIFY_ALGORITHM_INVALID = 1002;
	public static final int VERIFY_PROVIDER_INVALID = 1003;
	public static final int VERIFY_SIGNATURE_INVALID = 1004;
	public static final int VERIFY_IO_ERROR = 1005;
	public static final int PDF_IO_ERROR = 1100;
	public static final int PDF_SIGN_ERROR = 1101;
	/**
	 * Returned by PKICMSCreate.createEnvelope, one per caught exception: certificate store, CMS,
	 * other security and I/O failures.
	 */
	public static final int CMS_CREATE_CERT_STORE_ERROR = 1200;
	public static final int CMS_CREATE_EXCEPTION = 1201;
	public static final int CMS_CREATE_SECURITY_EXCEPTION = 1202;
	public static final int CMS_CREATE_IO_ERROR = 1203;
	/**
	 * Returned by PKICMSParse.pkiPerform: 1301 when decrypting the matching recipient fails, 1302
	 * when enveloped data has no entry for the chosen account, and 1303 when reading the signed
	 * layer throws.
	 */
	public static final int CMS_PARSE_DECRYPTION_ERROR = 1301;
	public static final int CMS_PARSE_NO_CERT_TO_DECRYPT = 1302;
	public static final int CMS_PARSE_COULD_NOT_IDENTIFY_SIGNATURE = 1303;

	/**
	 * Codes for new-certificate creation: key, algorithm, provider, signature and I/O failures.
	 */
	public static final int NEW_CERT_INVALID_KEY = 1401;
	public static final int NEW_CERT_INVALID_ALGO = 1402;
	public static final int NEW_CERT_INVALID_PROVIDER = 1403;
	public static final int NEW_CERT_SIGNATURE_ERROR = 1404;
	public static final int NEW_CERT_IO_ERROR = 1405;

	/**
	 * Codes for signing: file read, algorithm, provider, key and signature failures.
	 */
	public static final int SIGN_COULD_NOT_READ_FILE = 1501;
	public static final int SIGN_INVALID_ALGO = 1502;
	public static final int SIGN_INVALID_PROVIDER = 1503;
	public static final int SIGN_INVALID_KEY = 1504;
	public static final int SIGN_INVALID_SIGNATURE = 1505;

	/**
	 * Codes for S/MIME creation; 1608 is a general failure separate from the specific exception
	 * codes.
	 */
	public static final int SMIME_CREATE_MESSAGE_ERROR = 1601;
	public static final int SMIME_CREATE_SMIME_EXCEPTION = 1602;
	public static final int SMIME_CREATE_INVALID_ALGO = 1603;
	public static final int SMIME_CREATE_IO_ERROR = 1604;
	public static final int SMIME_CREATE_INVALID_PROVIDER = 1605;
	public static final int SMIME_CREATE_INVALID_ALGO_PARAM = 1606;
	public static final int SMIME_CREATE_CERT_STORE_EXCEPTION = 1607;
	public static final int SMIME_CREATE_JUST_FAILED = 1608;
	/**
	 * Codes for S/MIME parsing: decryption and signature failures.
	 */
	public static final int SMIME_PARSE_DECRYPTION_FAILED = 1701;
	public static final int SMIME_PARSE_SIGNATURE_ERROR = 1702;

	/**
	 * Needs a Context because every message is read from string resources at construction, so the
	 * text matches the device's locale resources at that moment.
	 */
	public PKIErrors(Context context)
	{
		super();

		// Sets the inherited prefix for PKI errors before the table is filled.
		this.prefix = "pki.";

		// Every code declared above needs its own put here, or no message is registered for it.
		Map<Integer, String> myMap = new HashMap<Integer, String>();
		myMap.put(VERIFY_SIGNING_ERROR, context.getString(R.string.err_pki_verify_signing_error));
		myMap.put(VERIFY_SIGNATURE_VERIFICATION_ERROR, context.getString(R.string.err_pki_verify_signature_verification_error));
		myMap.put(VERIFY_CERTIFICATE_INVALID, context.getString(R.string.err_pki_verify_certificate_invalid));
		myMap.put(VERIFY_ALGORITHM_INVALID, context.getString(R.string.err_pki_verify_algorithm_invalid));
		myMap.put(VERIFY_PROVIDER_INVALID, context.getString(R.string.err_pki_verify_provider_invalid));
		myMap.put(VERIFY_SIGNATURE_INVALID, context.getString(R.string.err_pki_verify_signature_invalid));
		myMap.put(VERIFY_IO_ERROR, context.getString(R.string.err_pki_verify_io_error));

		myMap.put(PDF_IO_ERROR, context.getString(R.string.err_pki_pdf_io_error));
		myMap.put(PDF_SIGN_ERROR, context.getString(R.string.err_pki_pdf_sign_error));

		myMap.put(CMS_CREATE_CERT_STORE_ERROR, context.getString(R.string.err_pki_cms_create_cert_store_error));
		myMap.put(CMS_CREATE_EXCEPTION, context.getString(R.string.err_pki_cms_create_exception));
		myMap.put(CMS_CREATE_SECURITY_EXCEPTION, context.getString(R.string.err_pki_cms_create_security_exception));
		myMap.put(CMS_CREATE_IO_ERROR, context.getString(R.string.err_pki_cms_create_io_error));

		myMap.put(CMS_PARSE_DECRYPTION_ERROR, context.getString(R.string.err_pki_cms_parse_decryption_error));
		myMap.put(CMS_PARSE_NO_CERT_TO_DECRYPT, context.getString(R.string.err_pki_cms_parse_no_cert_to_decrypt));
		myMap.put(CMS_PARSE_COULD_NOT_IDENTIFY_SIGNATURE, context.getString(R.string.err_pki_cms_parse_could_not_identify_signature));

		myMap.put(NEW_CERT_INVALID_KEY, context.getString(R.string.err_pki_new_cert_invalid_key));
		myMap.put(NEW_CERT_INVALID_ALGO, context.getString(R.string.err_pki_new_cert_invalid_algo));
		myMap.put(NEW_CERT_INVALID_PROVIDER, context.getString(R.string.err_pki_new_cert_invalid_provider));
		myMap.put(NEW_CERT_SIGNATURE_ERROR, context.getString(R.string.err_pki_new_cert_signature_error));
		myMap.put(NEW_CERT_IO_ERROR, context.getString(R.string.err_pki_new_cert_io_error));

		myMap.put(SIGN_COULD_NOT_READ_FILE, context.getString(R.string.err_pki_sign_could_not_read_file));
		myMap.put(SIGN_INVALID_ALGO, context.getString(R.string.err_pki_sign_invalid_algo));
		myMap.put(SIGN_INVALID_PROVIDER, context.getString(R.string.err_pki_sign_invalid_provider));
		myMap.put(SIGN_INVALID_KEY, context.getString(R.string.err_pki_sign_invalid_key));
		myMap.put(SIGN_INVALID_SIGNATURE, context.getString(R.string.err_pki_sign_invalid_signature));

		myMap.put(SMIME_CREATE_MESSAGE_ERROR, context.getString(R.string.err_pki_smime_create_message_error));
		myMap.put(SMIME_CREATE_SMIME_EXCEPTION, context.getString(R.string.err_pki_smime_create_smime_exception));
		myMap.put(SMIME_CREATE_INVALID_ALGO, context.getString(R.string.err_pki_smime_create_invalid_algo));
		myMap.put(SMIME_CREATE_IO_ERROR, context.getString(R.string.err_pki_smime_create_io_error));
		myMap.put(SMIME_CREATE_INVALID_PROVIDER, context.getString(R.string.err_pki_smime_create_invalid_provider));
		myMap.put(SMIME_CREATE_INVALID_ALGO_PARAM, context.getString(R.string.err_pki_smime_create_invalid_algo_param));
		myMap.put(SMIME_CREATE_CERT_STORE_EXCEPTION, context.getString(R.string.err_pki_smime_create_cert_store_exception));
		myMap.put(SMIME_CREATE_JUST_FAILED, context.getString(R.string.err_pki_smime_create_just_failed));

		myMap.put(SMIME_PARSE_DECRYPTION_FAILED, context.getString(R.string.err_pki_smime_parse_decryption_failed));
		myMap.put(SMIME_PARSE_SIGNATURE_ERROR, context.getString(R.string.err_pki_smime_parse_signature_error));

		// Wrapped as unmodifiable so the table cannot be changed after construction.
		this.vErrorMessages = Collections.unmodifiableMap(myMap);
	}

	@Override
	public void showErrorResult(Context context, String caller, String vReturn)
	{
		// Sets errorClass before delegating so the inherited internal method runs with
		// PKIErrorActivity; the integer overload below does the same.
		this.errorClass = PKIErrorActivity.class;
		this.showErrorResultInternal(context, caller, vReturn);
	}

	@Override
	public void showErrorResult(Context context, Integer vReturn)
	{
		this.errorClass = PKIErrorActivity.class;
		this.showErrorResultInternal(context, vReturn);
	}
}
