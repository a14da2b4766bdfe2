/*
 * Builds a fixed table that maps integer status codes to localized message strings, and sends
 * error display to SPIErrorActivity. The constructor resolves each message through the given
 * Context once. It stores the result in the inherited vErrorMessages field as a read-only map and
 * sets the inherited prefix. Both showErrorResult overloads assign the inherited errorClass and
 * then pass control to the matching inherited showErrorResultInternal overload. The Integer
 * variant first strips an offset from large codes so they fall back into the table's numeric
 * range.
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
 * Beyond filling inherited fields and picking the activity class, all behaviour comes from the
 * inherited showErrorResultInternal overloads that both methods call.
 */
public class SPIServerRequestResponseErrors extends Errors {

    /**
     * Messages are read with context.getString at construction time, so the table holds text in
     * whatever locale the Context resolves to at that moment. A later locale change does not
     * update an existing instance; a new one must be built to pick up different resources.
     */
    public SPIServerRequestResponseErrors(Context context) {
        // Stored as is in the inherited prefix field, ending in a dot; nothing in this class reads
        // it back.
        prefix = "spi.request.response.";

        // Filled below and never exposed directly; only the unmodifiable wrapper leaves the
        // constructor, so no one can change the entries once it returns.
        Map<Integer, String> myMap = new HashMap<>();

        // Codes sit in numeric blocks with gaps between them: 1–7, 50–55, 100–101, 110–137,
        // 200–224, 300–324, 400, 500, 600–609 and 700–713. Any other integer, such as 8 or 138,
        // has no entry in the table. Every put uses a distinct key, so no entry overwrites
        // another.
        myMap.put(1, context.getString(R.string.err_spi_response));
        myMap.put(2, context.getString(R.string.err_spi_response_version));
        myMap.put(3, context.getString(R.string.err_spi_response_server_signature));
        myMap.put(4, context.getString(R.string.err_spi_response_server_encryption));
        myMap.put(5, context.getString(R.string.err_spi_response_server_decryption));
        myMap.put(6, context.getString(R.string.err_spi_response_invalid_pubkey));
        myMap.put(7, context.getString(R.string.err_spi_response_init_database));

        // This block starts at 50, leaving 8 through 49 with no message.
        myMap.put(50, context.getString(R.string.err_spi_response_aes_encrypt_keysize));
        myMap.put(51, context.getString(R.string.err_spi_response_aes_encrypt_mode1));
        myMap.put(52, context.getString(R.string.err_spi_response_aes_encrypt_mode2));
        myMap.put(53, context.getString(R.string.err_spi_response_aes_encrypt_nomode));
        myMap.put(54, context.getString(R.string.err_spi_response_aes_decrypt_keysize));
        myMap.put(55, context.getString(R.string.err_spi_response_aes_decrypt));

        // Only two codes here; 102 through 109 are unassigned before the next run begins.
        myMap.put(100, context.getString(R.string.err_spi_response_fetch_xmlrpc_params_object));
        myMap.put(101, context.getString(R.string.err_spi_response_fetch_xmlrpc_params_count));

        // The 110–137 run is contiguous with no holes, 28 entries in all.
        myMap.put(110, context.getString(R.string.err_spi_response_import_client_data_field));
        myMap.put(111, context.getString(R.string.err_spi_response_import_client_session_field));
        myMap.put(112, context.getString(R.string.err_spi_response_import_server_key));
        myMap.put(113, context.getString(R.string.err_spi_response_import_session_data_decode));
        myMap.put(114, context.getString(R.string.err_spi_response_import_decode_di));
        myMap.put(115, context.getString(R.string.err_spi_response_import_decrypt_di));
        myMap.put(116, context.getString(R.string.err_spi_response_import_di_missing));
        myMap.put(117, context.getString(R.string.err_spi_response_import_decode_ds));
        myMap.put(118, context.getString(R.string.err_spi_response_import_decrypt_ds));
        myMap.put(119, context.getString(R.string.err_spi_response_import_ds_missing));
        myMap.put(120, context.getString(R.string.err_spi_response_import_decode_si));
        myMap.put(121, context.getString(R.string.err_spi_response_import_decrypt_si));
        myMap.put(122, context.getString(R.string.err_spi_response_import_si_missing));
        myMap.put(123, context.getString(R.string.err_spi_response_import_decode_ss));
        myMap.put(124, context.getString(R.string.err_spi_response_import_decrypt_ss));
        myMap.put(125, context.getString(R.string.err_spi_response_import_ss_missing));
        myMap.put(126, context.getString(R.string.err_spi_response_import_decrypt_disig));
        myMap.put(127, context.getString(R.string.err_spi_response_import_disig_missing));
        myMap.put(128, context.getString(R.string.err_spi_response_import_decrypt_dssig));
        myMap.put(129, context.getString(R.string.err_spi_response_import_dssig_missing));
        myMap.put(130, context.getString(R.string.err_spi_response_import_decrypt_sisig));
        myMap.put(131, context.getString(R.string.err_spi_response_import_sisig_missing));
        myMap.put(132, context.getString(R.string.err_spi_response_import_decrypt_sssig));
        myMap.put(133, context.getString(R.string.err_spi_response_import_sssig_missing));
        myMap.put(134, context.getString(R.string.err_spi_response_import_decrypt_data));
        myMap.put(135, context.getString(R.string.err_spi_response_import_data_invalid));
        myMap.put(136, context.getString(R.string.err_spi_response_import_data_decode));
        myMap.put(137, context.getString(R.string.err_spi_response_import_decrypt_datasig));

        // The 200 and 300 blocks line up entry for entry. Code 200+n and code 300+n use resource
        // names with the same suffix for n from 0 to 24, so adding a code to one block and not the
        // other breaks that pairing.
        myMap.put(200, context.getString(R.string.err_spi_response_export_no_data));
        myMap.put(201, context.getString(R.string.err_spi_response_export_data_encode));
        myMap.put(202, context.getString(R.string.err_spi_response_export_server_key));
        myMap.put(203, context.getString(R.string.err_spi_response_export_data_signature));
        myMap.put(204, context.getString(R.string.err_spi_response_export_pubkey_missing));
        myMap.put(205, context.getString(R.string.err_spi_response_export_encrypt_data));
        myMap.put(206, context.getString(R.string.err_spi_response_export_dssig));
        myMap.put(207, context.getString(R.string.err_spi_response_export_disig));
        myMap.put(208, context.getString(R.string.err_spi_response_export_encrypt_signatures));
        myMap.put(209, context.getString(R.string.err_spi_response_export_sssig));
        myMap.put(210, context.getString(R.string.err_spi_response_export_sisig));
        myMap.put(211, context.getString(R.string.err_spi_response_export_encrypt_di));
        myMap.put(212, context.getString(R.string.err_spi_response_export_encode_di));
        myMap.put(213, context.getString(R.string.err_spi_response_export_encrypt_ds));
        myMap.put(214, context.getString(R.string.err_spi_response_export_encode_ds));
        myMap.put(215, context.getString(R.string.err_spi_response_export_encrypt_si));
        myMap.put(216, context.getString(R.string.err_spi_response_export_encode_si));
        myMap.put(217, context.getString(R.string.err_spi_response_export_encrypt_ss));
        myMap.put(218, context.getString(R.string.err_spi_response_export_encode_ss));
        myMap.put(219, context.getString(R.string.err_spi_response_export_encrypt_datasig));
        myMap.put(220, context.getString(R.string.err_spi_response_export_encrypt_dssig));
        myMap.put(221, context.getString(R.string.err_spi_response_export_encrypt_disig));
        myMap.put(222, context.getString(R.string.err_spi_response_export_encrypt_sssig));
        myMap.put(223, context.getString(R.string.err_spi_response_export_encrypt_sisig));
        myMap.put(224, context.getString(R.string.err_spi_response_export_encode_session_data));

        myMap.put(300, context.getString(R.string.err_spi_response_raise_no_data));
        myMap.put(301, context.getString(R.string.err_spi_response_raise_data_encode));
        myMap.put(302, context.getString(R.string.err_spi_response_raise_server_key));
        myMap.put(303, context.getString(R.string.err_spi_response_raise_data_signature));
        myMap.put(304, context.getString(R.string.err_spi_response_raise_pubkey_missing));
        myMap.put(305, context.getString(R.string.err_spi_response_raise_encrypt_data));
        myMap.put(306, context.getString(R.string.err_spi_response_raise_dssig));
        myMap.put(307, context.getString(R.string.err_spi_response_raise_disig));
        myMap.put(308, context.getString(R.string.err_spi_response_raise_encrypt_signatures));
        myMap.put(309, context.getString(R.string.err_spi_response_raise_sssig));
        myMap.put(310, context.getString(R.string.err_spi_response_raise_sisig));
        myMap.put(311, context.getString(R.string.err_spi_response_raise_encrypt_di));
        myMap.put(312, context.getString(R.string.err_spi_response_raise_encode_di));
        myMap.put(313, context.getString(R.string.err_spi_response_raise_encrypt_ds));
        myMap.put(314, context.getString(R.string.err_spi_response_raise_encode_ds));
        myMap.put(315, context.getString(R.string.err_spi_response_raise_encrypt_si));
        myMap.put(316, context.getString(R.string.err_spi_response_raise_encode_si));
        myMap.put(317, context.getString(R.string.err_spi_response_raise_encrypt_ss));
        myMap.put(318, context.getString(R.string.err_spi_response_raise_encode_ss));
        myMap.put(319, context.getString(R.string.err_spi_response_raise_encrypt_datasig));
        myMap.put(320, context.getString(R.string.err_spi_response_raise_encrypt_dssig));
        myMap.put(321, context.getString(R.string.err_spi_response_raise_encrypt_disig));
        myMap.put(322, context.getString(R.string.err_spi_response_raise_encrypt_sssig));
        myMap.put(323, context.getString(R.string.err_spi_response_raise_encrypt_sisig));
        myMap.put(324, context.getString(R.string.err_spi_response_raise_encode_session_data));

        // 400 and 500 are single-entry blocks, so 401 or 501 find nothing.
        myMap.put(400, context.getString(R.string.err_spi_response_response_no_data));

        myMap.put(500, context.getString(R.string.err_spi_response_verify_pubkey));

        // 600–609 and 700–713 are each contiguous; the blank lines inside them only group the
        // source and have no effect on the map.
        myMap.put(600, context.getString(R.string.err_spi_response_init_verify_datasig));
        myMap.put(601, context.getString(R.string.err_spi_response_init_verify_dssig));
        myMap.put(602, context.getString(R.string.err_spi_response_init_verify_disig));
        myMap.put(603, context.getString(R.string.err_spi_response_init_verify_sssig));
        myMap.put(604, context.getString(R.string.err_spi_response_init_verify_sisig));

        myMap.put(605, context.getString(R.string.err_spi_response_init_otp));
        myMap.put(606, context.getString(R.string.err_spi_response_init_invalid_action));
        myMap.put(607, context.getString(R.string.err_spi_response_init_invalid_user));
        myMap.put(608, context.getString(R.string.err_spi_response_init_disabled_key));

        myMap.put(609, context.getString(R.string.err_spi_response_init_disabled_subscription));

        myMap.put(700, context.getString(R.string.err_spi_response_validate_for_data_missing));
        myMap.put(701, context.getString(R.string.err_spi_response_validate_invalid_user));
        myMap.put(702, context.getString(R.string.err_spi_response_validate_invalid_user_data));
        myMap.put(703, context.getString(R.string.err_spi_response_validate_invalid_status));

        myMap.put(704, context.getString(R.string.err_spi_response_validate_verify_datasig));
        myMap.put(705, context.getString(R.string.err_spi_response_validate_verify_dssig));
        myMap.put(706, context.getString(R.string.err_spi_response_validate_verify_disig));
        myMap.put(707, context.getString(R.string.err_spi_response_validate_verify_sssig));
        myMap.put(708, context.getString(R.string.err_spi_response_validate_verify_sisig));

        myMap.put(709, context.getString(R.string.err_spi_response_validate_otp));

        myMap.put(710, context.getString(R.string.err_spi_response_validate_key_revoked));
        myMap.put(711, context.getString(R.string.err_spi_response_validate_no_public_key));
        myMap.put(712, context.getString(R.string.err_spi_response_validate_locked_key));

        myMap.put(713, context.getString(R.string.err_spi_response_validate_subscription_expired));

        // Collections.unmodifiableMap makes any put or remove on vErrorMessages throw
        // UnsupportedOperationException. Because myMap is a local that is not kept anywhere else,
        // the view cannot change underneath its readers.
        vErrorMessages = Collections.unmodifiableMap(myMap);
    }

    /**
     * Assigns errorClass on every call rather than once in the constructor, so the field holds
     * SPIErrorActivity at the moment of each display, whichever overload is used.
     */
    @Override
    public void showErrorResult(Context context, String status, String error_message) {
        errorClass = SPIErrorActivity.class;
        // Passes status and message through unchanged; unlike the Integer overload, no offset is
        // stripped from a string status.
        showErrorResultInternal(context, status, error_message);
    }

    /**
     * The comparison below unboxes status, so a null Integer throws NullPointerException before
     * errorClass is set or anything is shown.
     */
    @Override
    public void showErrorResult(Context context, Integer status) {
        // Codes above this limit carry an offset, so subtract it
        if(status > 100000)
            status -= 100000;
        // Example: status 100605 becomes 605, which is a key in the table, while 605 itself is
        // left alone. Exactly 100000 is not reduced because the test is strictly greater. Inputs
        // from 100001 to 200000 land in 1..100000 after the single subtraction, but anything above
        // 200000 still exceeds 100000, since the offset is removed only once.
        errorClass = SPIErrorActivity.class;
        // The Integer overload of showErrorResultInternal receives the reduced code, not the value
        // the caller passed in.
        showErrorResultInternal(context, status);
    }
}
