/*
 * Defines the numeric result codes of a server request and, for a given Context, builds an
 * unmodifiable map from each code to a localized string. It hands that map and the "spi.request."
 * prefix to the inherited Errors base. Both showErrorResult overloads choose SPIErrorActivity as
 * the error class and delegate to the inherited internal helpers. The numeric overload first folds
 * negative codes to positive ones, so the -10 from a failed XML-RPC call looks up entry 10. Codes
 * 1 to 10 are general, the 1xxx block names encryption and signing steps, the 2xxx block names
 * missing, undecryptable or invalid parts of an incoming message, and 100000 stands apart.
 */
package nerd.mobileidentity.modules.spi.requests;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nerd.mobileidentity.R;
import nerd.mobileidentity.helpers.Errors;
import nerd.mobileidentity.modules.spi.actions.SPIErrorActivity;

/**
 * Every piece of message state this class sets (prefix, vErrorMessages, errorClass) lives in
 * fields inherited from Errors.
 */
public class SPIServerRequestErrors extends Errors
{
  /**
   * SPIServerRequest.submit returns -1 for a repeated submit, which the numeric showErrorResult
   * turns into this key of 1.
   */
  public static final int UNDEFINED_ERROR                                     = 1;
  public static final int VERSION_INVALID                                     = 2;

  /**
   * Returned positive by submit whenever isCancelled is seen between steps, including after a
   * reply was already processed.
   */
  public static final int CANCELED                                            = 9;
  /**
   * submit returns this code negated, as -10, when the XML-RPC call throws.
   */
  public static final int XMLRPC_CONNECTION_FAILED                            = 10;

  // Sign outgoingSession Data IV

  public static final int SESSION_DATA_IV_ENCRYPTION_FAILED                   = 1211;
  /**
   * Within 1210 to 1289 the tens digit picks the field: 1 to 4 for the data IV, the data secret
   * and their signatures, and 5 to 8 for the same four under sign. The units digit picks the
   * failing step: 1 for encrypting or signing, 2 for the JSON conversion or for encrypting the
   * signature.
   */
  public static final int SESSION_DATA_IV_TO_JSON_FAILED                      = 1212;

  // Sign outgoingSession Data Secret

  public static final int SESSION_DATA_SECRET_ENCRYPTION_FAILED               = 1221;
  public static final int SESSION_DATA_SECRET_TO_JSON_FAILED                  = 1222;

  // Sign outgoingSession Data IV Signature

  public static final int SESSION_DATA_IV_SIGN_ERROR                          = 1231;
  public static final int SESSION_DATA_IV_SIGNATURE_ENCRYPTION_FAILED         = 1232;

  // Sign outgoingSession Data Secret Signature

  public static final int SESSION_DATA_SECRET_SIGN_ERROR                      = 1241;
  public static final int SESSION_DATA_SECRET_SIGNATURE_ENCRYPTION_FAILED     = 1242;

  // Sign outgoingSession IV

  public static final int SESSION_SIGN_IV_ENCRYPTION_FAILED                   = 1251;
  /**
   * The sign blocks repeat the data blocks' pattern, so 1251 and 1252 pair up with 1211 and 1212,
   * and 1291 covers all the signatures at once.
   */
  public static final int SESSION_SIGN_IV_TO_JSON_FAILED                      = 1252;

  // Sign outgoingSession Secret

  public static final int SESSION_SIGN_SECRET_ENCRYPTION_FAILED               = 1261;
  public static final int SESSION_SIGN_SECRET_TO_JSON_FAILED                  = 1262;

  // Sign outgoingSession IV Signature

  public static final int SESSION_SIGN_IV_SIGN_ERROR                          = 1271;
  public static final int SESSION_SIGN_IV_SIGNATURE_ENCRYPTION_FAILED         = 1272;

  // Sign outgoingSession Secret Signature

  public static final int SESSION_SIGN_SECRET_SIGN_ERROR                      = 1281;
  public static final int SESSION_SIGN_SECRET_SIGNATURE_ENCRYPTION_FAILED     = 1282;

  // Sign outgoingSession Signatures

  public static final int SESSION_SIGNATURES_TO_JSON_FAILED                   = 1291;

  // Sign Data

  public static final int DATA_ENCRYPTION_FAILED                              = 1301;
  /**
   * Data codes jump from 1301 to 1311: 130x is for encrypting the payload, and 131x is for signing
   * it and encrypting that signature.
   */
  public static final int DATA_SIGN_ERROR                                     = 1311;
  public static final int DATA_SIGNATURE_ENCRYPTION_FAILED                    = 1312;

  // Incoming Message

  public static final int MESSAGE_MISSING                                     = 2100;
  /**
   * Codes 2100 to 2399 use the hundreds digit the same way for incoming parts: 1 for the message,
   * 2 for the session, 3 for the data.
   */
  public static final int MESSAGE_PARSE_ERROR                                 = 2101;

  // Sign outgoingSession

  public static final int SESSION_MISSING                                     = 2200;
  public static final int SESSION_PARSE_ERROR                                 = 2201;

  // Sign outgoingSession IV

  public static final int SESSION_SIGN_IV_MISSING                             = 2210;
  /**
   * In each 22y0 block, units 0 means missing and 1 means decryption failed; the signature blocks
   * (tens 3, 4, 7 and 8) add 2 for invalid and 3 for error.
   */
  public static final int SESSION_SIGN_IV_DECRYPTION_FAILED                   = 2211;

  // Sign outgoingSession Secret

  public static final int SESSION_SIGN_SECRET_MISSING                         = 2220;
  /**
   * On this side the sign fields come first (tens 1 to 4) and the data fields second (tens 5 to
   * 8), the reverse of 1210 to 1289, so 1211 and 2211 concern different fields.
   */
  public static final int SESSION_SIGN_SECRET_DECRYPTION_FAILED               = 2221;

  // Sign outgoingSession IV Signature

  public static final int SESSION_SIGN_IV_SIGNATURE_MISSING                   = 2230;
  public static final int SESSION_SIGN_IV_SIGNATURE_DECRYPTION_FAILED         = 2231;
  /**
   * Invalid and error are separate codes, units 2 and 3, in every signature block of the 22xx
   * range.
   */
  public static final int SESSION_SIGN_IV_SIGNATURE_INVALID                   = 2232;
  public static final int SESSION_SIGN_IV_SIGNATURE_ERROR                     = 2233;

  // Sign outgoingSession Secret Signature

  public static final int SESSION_SIGN_SECRET_SIGNATURE_MISSING               = 2240;
  public static final int SESSION_SIGN_SECRET_SIGNATURE_DECRYPTION_FAILED     = 2241;
  public static final int SESSION_SIGN_SECRET_SIGNATURE_INVALID               = 2242;
  public static final int SESSION_SIGN_SECRET_SIGNATURE_ERROR                 = 2243;

  // Sign outgoingSession Data IV

  public static final int SESSION_DATA_IV_MISSING                             = 2250;
  public static final int SESSION_DATA_IV_DECRYPTION_FAILED                   = 2251;

  // Sign outgoingSession Data Secret

  public static final int SESSION_DATA_SECRET_MISSING                         = 2260;
  public static final int SESSION_DATA_SECRET_DECRYPTION_FAILED               = 2261;

  // Sign outgoingSession Data IV Signature

  public static final int SESSION_DATA_IV_SIGNATURE_MISSING                   = 2270;
  public static final int SESSION_DATA_IV_SIGNATURE_DECRYPTION_FAILED         = 2271;
  public static final int SESSION_DATA_IV_SIGNATURE_INVALID                   = 2272;
  public static final int SESSION_DATA_IV_SIGNATURE_ERROR                     = 2273;

  // Sign outgoingSession Data Secret Signature

  public static final int SESSION_DATA_SECRET_SIGNATURE_MISSING               = 2280;
  public static final int SESSION_DATA_SECRET_SIGNATURE_DECRYPTION_FAILED     = 2281;
  public static final int SESSION_DATA_SECRET_SIGNATURE_INVALID               = 2282;
  public static final int SESSION_DATA_SECRET_SIGNATURE_ERROR                 = 2283;

  // Data

  public static final int DATA_MISSING                                        = 2300;
  /**
   * 2300 to 2304 cover the data itself and 2310 to 2313 its signature; the signature codes use the
   * same missing, decryption, invalid and error units as the session signature blocks.
   */
  public static final int DATA_PARSE_ERROR                                    = 2301;
  public static final int DATA_DECRYPTION_FAILED                              = 2302;
  public static final int DATA_PARSE_LEFT_PADDING_ERROR                       = 2303;
  public static final int DATA_PARSE_RIGHT_PADDING_ERROR                      = 2304;
  public static final int DATA_SIGNATURE_MISSING                              = 2310;
  public static final int DATA_SIGNATURE_DECRYPTION_FAILED                    = 2311;
  public static final int DATA_SIGNATURE_INVALID                              = 2312;
  public static final int DATA_SIGNATURE_ERROR                                = 2313;

  /**
   * Lies outside both ranges; Math.abs leaves it at 100000, so a negative form of it would still
   * find its message.
   */
  public static final int MESSAGE_NOT_ENCRYPTED                               = 100000;

  /**
   * Messages are resolved through pContext.getString while the object is constructed, so an
   * instance keeps the texts of the configuration in force at that moment; pContext must be
   * non-null.
   */
  public SPIServerRequestErrors(Context pContext)
  {
    prefix = "spi.request.";

    // This local map shadows the inherited field of the same name; only the this-qualified
    // assignment at the end publishes it.
    Map<Integer, String> vErrorMessages = new HashMap<Integer, String>();

    // All code values are distinct, so no entry replaces another. A new constant that reused an
    // existing value would silently overwrite that value's earlier message, because HashMap.put
    // keeps the last value.
    vErrorMessages.put(UNDEFINED_ERROR, pContext.getString(R.string.err_spi_request_undefined_error));
    vErrorMessages.put(VERSION_INVALID, pContext.getString(R.string.err_spi_request_version_invalid));

    vErrorMessages.put(CANCELED, pContext.getString(R.string.err_spi_request_canceled));
    vErrorMessages.put(XMLRPC_CONNECTION_FAILED, pContext.getString(R.string.err_spi_request_xmlrpc_connection_failed));

    // Each resource name is err_spi_request_ followed by the constant's name in lower case, a
    // pattern to keep when adding codes.
    vErrorMessages.put(SESSION_DATA_IV_ENCRYPTION_FAILED, pContext.getString(R.string.err_spi_request_session_data_iv_encryption_failed));
    vErrorMessages.put(SESSION_DATA_IV_TO_JSON_FAILED, pContext.getString(R.string.err_spi_request_session_data_iv_to_json_failed));

    vErrorMessages.put(SESSION_DATA_SECRET_ENCRYPTION_FAILED, pContext.getString(R.string.err_spi_request_session_data_secret_encryption_failed));
    vErrorMessages.put(SESSION_DATA_SECRET_TO_JSON_FAILED, pContext.getString(R.string.err_spi_request_session_data_secret_to_json_failed));

    vErrorMessages.put(SESSION_DATA_IV_SIGN_ERROR, pContext.getString(R.string.err_spi_request_session_data_iv_sign_error));
    vErrorMessages.put(SESSION_DATA_IV_SIGNATURE_ENCRYPTION_FAILED, pContext.getString(R.string.err_spi_request_session_data_iv_signature_encryption_failed));

    vErrorMessages.put(SESSION_DATA_SECRET_SIGN_ERROR, pContext.getString(R.string.err_spi_request_session_data_secret_sign_error));
    vErrorMessages.put(SESSION_DATA_SECRET_SIGNATURE_ENCRYPTION_FAILED, pContext.getString(R.string.err_spi_request_session_data_secret_signature_encryption_failed));

    vErrorMessages.put(SESSION_SIGN_IV_ENCRYPTION_FAILED, pContext.getString(R.string.err_spi_request_session_sign_iv_encryption_failed));
    vErrorMessages.put(SESSION_SIGN_IV_TO_JSON_FAILED, pContext.getString(R.string.err_spi_request_session_sign_iv_to_json_failed));

    vErrorMessages.put(SESSION_SIGN_SECRET_ENCRYPTION_FAILED, pContext.getString(R.string.err_spi_request_session_sign_secret_encryption_failed));
    vErrorMessages.put(SESSION_SIGN_SECRET_TO_JSON_FAILED, pContext.getString(R.string.err_spi_request_session_sign_secret_to_json_failed));

    vErrorMessages.put(SESSION_SIGN_IV_SIGN_ERROR, pContext.getString(R.string.err_spi_request_session_sign_iv_sign_error));
    vErrorMessages.put(SESSION_SIGN_IV_SIGNATURE_ENCRYPTION_FAILED, pContext.getString(R.string.err_spi_request_session_sign_iv_signature_encryption_failed));

    vErrorMessages.put(SESSION_SIGN_SECRET_SIGN_ERROR, pContext.getString(R.string.err_spi_request_session_sign_secret_sign_error));
    vErrorMessages.put(SESSION_SIGN_SECRET_SIGNATURE_ENCRYPTION_FAILED, pContext.getString(R.string.err_spi_request_session_sign_secret_signature_encryption_failed));

    vErrorMessages.put(SESSION_SIGNATURES_TO_JSON_FAILED, pContext.getString(R.string.err_spi_request_session_signatures_to_json_failed));

    vErrorMessages.put(DATA_ENCRYPTION_FAILED, pContext.getString(R.string.err_spi_request_data_encryption_failed));
    vErrorMessages.put(DATA_SIGN_ERROR, pContext.getString(R.string.err_spi_request_data_sign_error));
    vErrorMessages.put(DATA_SIGNATURE_ENCRYPTION_FAILED, pContext.getString(R.string.err_spi_request_data_signature_encryption_failed));

    // Insertion order has no effect, since HashMap keeps none and a lookup depends only on the
    // code.
    vErrorMessages.put(MESSAGE_MISSING, pContext.getString(R.string.err_spi_request_message_missing));
    vErrorMessages.put(MESSAGE_PARSE_ERROR, pContext.getString(R.string.err_spi_request_message_parse_error));

    vErrorMessages.put(SESSION_MISSING, pContext.getString(R.string.err_spi_request_session_missing));
    vErrorMessages.put(SESSION_PARSE_ERROR, pContext.getString(R.string.err_spi_request_session_parse_error));

    vErrorMessages.put(SESSION_SIGN_IV_MISSING, pContext.getString(R.string.err_spi_request_session_sign_iv_missing));
    vErrorMessages.put(SESSION_SIGN_IV_DECRYPTION_FAILED, pContext.getString(R.string.err_spi_request_session_sign_iv_decryption_failed));

    vErrorMessages.put(SESSION_SIGN_SECRET_MISSING, pContext.getString(R.string.err_spi_request_session_sign_secret_missing));
    vErrorMessages.put(SESSION_SIGN_SECRET_DECRYPTION_FAILED, pContext.getString(R.string.err_spi_request_session_sign_secret_decryption_failed));

    vErrorMessages.put(SESSION_SIGN_IV_SIGNATURE_MISSING, pContext.getString(R.string.err_spi_request_session_sign_iv_signature_missing));
    vErrorMessages.put(SESSION_SIGN_IV_SIGNATURE_DECRYPTION_FAILED, pContext.getString(R.string.err_spi_request_session_sign_iv_signature_decryption_failed));
    vErrorMessages.put(SESSION_SIGN_IV_SIGNATURE_INVALID, pContext.getString(R.string.err_spi_request_session_sign_iv_signature_invalid));
    vErrorMessages.put(SESSION_SIGN_IV_SIGNATURE_ERROR, pContext.getString(R.string.err_spi_request_session_sign_iv_signature_error));

    vErrorMessages.put(SESSION_SIGN_SECRET_SIGNATURE_MISSING, pContext.getString(R.string.err_spi_request_session_sign_secret_signature_missing));
    vErrorMessages.put(SESSION_SIGN_SECRET_SIGNATURE_DECRYPTION_FAILED, pContext.getString(R.string.err_spi_request_session_sign_secret_signature_decryption_failed));
    vErrorMessages.put(SESSION_SIGN_SECRET_SIGNATURE_INVALID, pContext.getString(R.string.err_spi_request_session_sign_secret_signature_invalid));
    vErrorMessages.put(SESSION_SIGN_SECRET_SIGNATURE_ERROR, pContext.getString(R.string.err_spi_request_session_sign_secret_signature_error));

    vErrorMessages.put(SESSION_DATA_IV_MISSING, pContext.getString(R.string.err_spi_request_session_data_iv_missing));
    vErrorMessages.put(SESSION_DATA_IV_DECRYPTION_FAILED, pContext.getString(R.string.err_spi_request_session_data_iv_decryption_failed));

    vErrorMessages.put(SESSION_DATA_SECRET_MISSING, pContext.getString(R.string.err_spi_request_session_data_secret_missing));
    vErrorMessages.put(SESSION_DATA_SECRET_DECRYPTION_FAILED, pContext.getString(R.string.err_spi_request_session_data_secret_decryption_failed));

    vErrorMessages.put(SESSION_DATA_IV_SIGNATURE_MISSING, pContext.getString(R.string.err_spi_request_session_data_iv_signature_missing));
    vErrorMessages.put(SESSION_DATA_IV_SIGNATURE_DECRYPTION_FAILED, pContext.getString(R.string.err_spi_request_session_data_iv_signature_decryption_failed));
    vErrorMessages.put(SESSION_DATA_IV_SIGNATURE_INVALID, pContext.getString(R.string.err_spi_request_session_data_iv_signature_invalid));
    vErrorMessages.put(SESSION_DATA_IV_SIGNATURE_ERROR, pContext.getString(R.string.err_spi_request_session_data_iv_signature_error));

    vErrorMessages.put(SESSION_DATA_SECRET_SIGNATURE_MISSING, pContext.getString(R.string.err_spi_request_session_data_secret_signature_missing));
    vErrorMessages.put(SESSION_DATA_SECRET_SIGNATURE_DECRYPTION_FAILED, pContext.getString(R.string.err_spi_request_session_data_secret_signature_decryption_failed));
    vErrorMessages.put(SESSION_DATA_SECRET_SIGNATURE_INVALID, pContext.getString(R.string.err_spi_request_session_data_secret_signature_invalid));
    vErrorMessages.put(SESSION_DATA_SECRET_SIGNATURE_ERROR, pContext.getString(R.string.err_spi_request_session_data_secret_signature_error));

    vErrorMessages.put(DATA_MISSING, pContext.getString(R.string.err_spi_request_data_missing));
    vErrorMessages.put(DATA_PARSE_ERROR, pContext.getString(R.string.err_spi_request_data_parse_error));
    vErrorMessages.put(DATA_DECRYPTION_FAILED, pContext.getString(R.string.err_spi_request_data_decryption_failed));
    vErrorMessages.put(DATA_PARSE_LEFT_PADDING_ERROR, pContext.getString(R.string.err_spi_request_data_parse_left_padding_error));
    vErrorMessages.put(DATA_PARSE_RIGHT_PADDING_ERROR, pContext.getString(R.string.err_spi_request_data_parse_right_padding_error));
    vErrorMessages.put(DATA_SIGNATURE_MISSING, pContext.getString(R.string.err_spi_request_data_signature_missing));
    vErrorMessages.put(DATA_SIGNATURE_DECRYPTION_FAILED, pContext.getString(R.string.err_spi_request_data_signature_decryption_failed));
    vErrorMessages.put(DATA_SIGNATURE_INVALID, pContext.getString(R.string.err_spi_request_data_signature_invalid));
    vErrorMessages.put(DATA_SIGNATURE_ERROR, pContext.getString(R.string.err_spi_request_data_signature_error));

    // The only code above 2399, mapped the same way as the rest.
    vErrorMessages.put(MESSAGE_NOT_ENCRYPTED, pContext.getString(R.string.err_spi_request_message_not_encrypted));

    // The unmodifiable view makes any later put through the inherited field throw
    // UnsupportedOperationException, and the local map is not reachable from anywhere else.
    this.vErrorMessages = Collections.unmodifiableMap(vErrorMessages);
  }

  @Override
  public void showErrorResult(Context pContext, String pRemoteFunc, String pOtpAuthenticationError)
  {
    // Set on every call rather than in the constructor, so each call fixes the error class
    // whatever the field held before.
    errorClass = SPIErrorActivity.class;

    showErrorResultInternal(pContext, pRemoteFunc, pOtpAuthenticationError);
  }

  @Override
  public void showErrorResult(Context pContext, Integer pResult)
  {
    // Same as above, for the numeric-result overload. A negative code from within the app finds
    // its message under the positive key.
    errorClass = SPIErrorActivity.class;

    // Examples: -10 becomes 10, XMLRPC_CONNECTION_FAILED; 9 stays 9, CANCELED; -1 becomes 1,
    // UNDEFINED_ERROR; the -666 from doInBackground becomes 666, which has no entry in this map. A
    // null pResult throws on unboxing, and Integer.MIN_VALUE stays negative under Math.abs.
    showErrorResultInternal(pContext, Math.abs(pResult));
  }
}
