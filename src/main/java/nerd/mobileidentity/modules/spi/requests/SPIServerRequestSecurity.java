/*
 * Wraps outgoing messages in a hybrid envelope and unwraps incoming ones. prepareOutgoingData
 * makes random IV/secret strings for a sign context and a data context, RSA-encrypts them under
 * the server public key, signs them and the payload with the local private key, AES-encrypts those
 * signatures with the sign context and the padded payload with the data context, and leaves the
 * results for outgoingSession and outgoingData. processIncomingData undoes this for an incoming
 * message, checking every signature against the server public key before keeping the payload for
 * getIncomingData. Both methods need setKeyPair and setServerPublicKey called first, and both
 * switch the shared cCrypto context.
 */
package nerd.mobileidentity.modules.spi.requests;

import android.content.Context;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import nerd.mobileidentity.R;
import nerd.mobileidentity.helpers.Alerts;
import nerd.mobileidentity.helpers.MCrypt;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.xmlrpc.android.Base64Coder;

/**
 * Key material, the current AES context and the last prepared or received message all live in
 * instance fields, so calls to prepareOutgoingData and processIncomingData on one instance must
 * not overlap, since each replaces cCrypto partway through.
 */
public class SPIServerRequestSecurity {
    /**
     * Local RSA key pair; its private half signs outgoing keys and payload in sign() and
     * RSA-decrypts incoming session keys in decryptWithRSA, so setKeyPair must run first or those
     * steps throw inside a try block and return an error code.
     */
    KeyPair vKeyPair;
    /**
     * Null after construction; encryptWithRSA and the verify overloads both use it, so
     * setServerPublicKey must come first, otherwise their init calls throw and the callers return
     * an error code.
     */
    PublicKey vServerPublicKey;
    /**
     * Supplies the progress messages sent through newUpdate and the cancel flag polled between
     * steps; cContext is taken from it for string resources.
     */
    SPIServerRequest cRequest = null;
    Context cContext = null;
    /**
     * AES context in use right now; initializeAES replaces it, and every AES helper uses whichever
     * IV and secret were set last, which is why both message methods switch between the sign pair
     * and the data pair in a fixed order.
     */
    MCrypt cCrypto = null;
    /**
     * Session JSON built by prepareOutgoingData, holding the RSA-encrypted keys and the
     * AES-encrypted signatures; read through outgoingSession.
     */
    String vSession = null;
    /**
     * AES ciphertext of the padded outgoing payload, set last in prepareOutgoingData; the local
     * vData in processIncomingData and the parameter of prepareOutgoingData both shadow it, so
     * incoming plaintext never lands here.
     */
    String vData = null;
    /**
     * Payload object of the last incoming message, assigned only after its data signature has
     * verified.
     */
    JSONObject incomingData = null;

    static {
        // Registers the Spongy Castle provider when the class loads; the provider name SC used by
        // every Signature and Cipher lookup below resolves only through this registration.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * SHA512withRSA is RSA PKCS#1 v1.5 signing over a SHA-512 digest, used both to sign outgoing
     * values and to verify incoming ones.
     */
    final static String vSignProvider = "SC";
    final static String vSignMode = "SHA512withRSA";
    final static String vCipherProvider = "SC";
    /**
     * RSA with OAEP padding over SHA-512 handles one block per doFinal, and OAEP caps that block's
     * plaintext at the key's byte size minus 130 bytes, so only the short IV and secret strings go
     * through RSA.
     */
    final static String vCipherMode = "RSA/ECB/OAEPWithSHA-512AndMGF1Padding";

    //Initializer
    public SPIServerRequestSecurity(SPIServerRequest cRequest, Integer vUserid, Integer vKeyid) {
        // Only the request and its context are kept here; the key pair and server key stay unset
        // until their setters run.
        this.vServerPublicKey = null;
        this.cRequest = cRequest;
        this.cContext = cRequest.getContext();
    }

    /**
     * Stored as given, without a check; a later call replaces the pair used by the next sign or
     * RSA decrypt.
     */
    public void setKeyPair(KeyPair pair) {
        //Set keypair
        this.vKeyPair = pair;
    }

    public void setServerPublicKey(PublicKey key) {
        //Set public key
        this.vServerPublicKey = key;
    }

    /**
     * Returns a raw signature over the given bytes made with the local private key;
     * prepareOutgoingData calls it on each plain IV or secret string and on the unpadded payload,
     * then AES-encrypts the result.
     */
    private byte[] sign(byte[] data) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
        //Sign data
        Signature sig = Signature.getInstance(vSignMode, vSignProvider); //Spongy
        // A fresh SecureRandom is supplied, but PKCS#1 v1.5 signing is deterministic, so the same
        // key and data always give the same signature.
        sig.initSign(vKeyPair.getPrivate(), new SecureRandom());
        sig.update(data);

        return sig.sign();
    }

    /**
     * Every overload funnels into the byte-array form: String data becomes bytes through getBytes
     * with the platform default charset, and a base64 signature is decoded first, so both ends
     * must encode the signed text the same way.
     */
    private Boolean verify(String unsignedData, String signatureInBase64) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
        //Verify signed data
        return verify(unsignedData.getBytes(), Base64Coder.decode(signatureInBase64));
    }

    //Verify signed data
    private Boolean verify(String unsignedData, byte[] signatureInBinary) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
        return verify(unsignedData.getBytes(), signatureInBinary);
    }

    //Verify signed data
    private Boolean verify(byte[] unsignedDataInBinary, String signatureInBase64) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
        return verify(unsignedDataInBinary, Base64Coder.decode(signatureInBase64));
    }

    //Verify signed data
    private Boolean verify(byte[] unsignedDataInBinary, byte[] signatureInBinary) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
        //Verify
        Signature sig = Signature.getInstance(vSignMode, vSignProvider); //Spongy
        // Verifies against the server public key only, so each incoming signature must have been
        // made with the matching server private key; processIncomingData maps a false result to an
        // INVALID code and a thrown exception to an ERROR code.
        sig.initVerify(vServerPublicKey);
        sig.update(unsignedDataInBinary);

        return sig.verify(signatureInBinary);
    }

    //Init AES
    private void initializeAES(String vIV, String vSKey) {
        //Create crypto object
        cCrypto = new MCrypt(vIV, vSKey);
    }

    //AES encrypt data (return hex)
    private String encryptWithAES(byte[] vData) throws Exception {
        //Return hex values
        return MCrypt.bytesToHex(cCrypto.encrypt(vData));
    }

    //AES encrypt data (return hex)
    private String encryptWithAES(String vData) throws Exception {
        //Return hex values
        return MCrypt.bytesToHex(cCrypto.encrypt(vData));
    }

    //AES decrypt data (return binary)
    private byte[] decryptBytesWithAES(String vData) throws Exception {
        //Return bytes
        return cCrypto.decrypt(vData);
    }

    //AES decrypt data (return string)
    private String decryptWithAES(String vData) throws Exception {
        //Return string
        return new String(cCrypto.decrypt(vData)).trim();
    }

    //RSA encrypt data (return base64)
    private String encryptWithRSA_b64(byte[] vData) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        //Return base64
        return new String(Base64Coder.encode(encryptWithRSA(vData)));
    }

    //RSA encrypt data (return binary)
    private byte[] encryptWithRSA(byte[] vData) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        //Return bytes
        Cipher cCipher = Cipher.getInstance(vCipherMode, vCipherProvider);
        // Encrypts under the server public key, so only the holder of the matching private key can
        // recover the IVs and secrets.
        cCipher.init(Cipher.ENCRYPT_MODE, vServerPublicKey);
        return cCipher.doFinal(vData);
    }

    //RSA decrypt base64 data (return string)
    private String decryptWithRSA_b64(String vData) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        //Return string
        return new String(decryptWithRSA(Base64Coder.decode(vData)));
    }

    //RSA decrypt data (return binary)
    private byte[] decryptWithRSA(String vData) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        //Return bytes
        return decryptWithRSA(Base64Coder.decode(vData));
    }

    //RSA decrypt data (return binary)
    private byte[] decryptWithRSA(byte[] vData) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        //Return bytes
        Cipher cCipher = Cipher.getInstance(vCipherMode, vCipherProvider);
        // Decrypts with the local private key, so incoming si, ss, di and ds must have been
        // encrypted under the matching public key; the String overload base64-decodes its input
        // first.
        cCipher.init(Cipher.DECRYPT_MODE, vKeyPair.getPrivate());
        return cCipher.doFinal(vData);

    }

    //Return incoming data
    public JSONObject getIncomingData() {
        // Null until processIncomingData reaches its final parse step.
        return this.incomingData;
    }

    //Decrypt incoming data
    public Integer processIncomingData(String vNewData) {
        // Steps run in a fixed order, with a progress update before each and a cancel check
        // between them; a failure returns at once with a negated error constant, a cancel returns
        // CANCELED without negation, and success returns a code derived from the payload status.
        cRequest.newUpdate(cContext.getString(R.string.verifying_incoming_data));
        // Stays -1 on the encrypted path and acts as the plain/encrypted flag until the status is
        // read; only the plain branch changes it before then.
        Integer resultCode = -1;

        //Parse incoming message
        String vData = null;
        JSONObject incomingMessage = null;
        try {
            // The cast throws ClassCastException when the text is valid JSON but not an object,
            // such as a bare array, and both that case and bad syntax give MESSAGE_PARSE_ERROR.
            incomingMessage = (JSONObject) new JSONTokener(vNewData).nextValue();
        } catch (JSONException | ClassCastException e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.MESSAGE_PARSE_ERROR;
        }

        //Session handling
        cRequest.newUpdate(cContext.getString(R.string.checking_for_session));
        Boolean vEncrypted = false;
        String incomingSession = null;
        // The session is a JSON text carried inside a string field; a missing field and a field
        // that is empty after trimming both give SESSION_MISSING.
        if (incomingMessage.has("session")) {
            //Init data
            try {
                incomingSession = incomingMessage.getString("session").trim();
            } catch (JSONException e) {
                e.printStackTrace();
                return -SPIServerRequestErrors.MESSAGE_PARSE_ERROR;
            }
            //Check status
            if (incomingSession.length() <= 0) return -SPIServerRequestErrors.SESSION_MISSING;
        } else return -SPIServerRequestErrors.SESSION_MISSING;

        //Check if cancelled or not
        if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

        //Determine if we need to decrypt or not
        JSONObject incomingSessionObject = null;
        try {
            // The session string is parsed again as its own object, with the same cast rule as the
            // outer message.
            incomingSessionObject = (JSONObject) new JSONTokener(incomingSession).nextValue();
        } catch (JSONException | ClassCastException e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.SESSION_PARSE_ERROR;
        }

        //Check if session is available
        if (incomingSessionObject.has("di") && incomingSessionObject.has("ds") && incomingSessionObject.has("si") && incomingSessionObject.has("ss")) {
            vEncrypted = true;
        } else if (incomingSessionObject.has("di") || incomingSessionObject.has("ds") || incomingSessionObject.has("si") || incomingSessionObject.has("ss")) {
            if (!incomingSessionObject.has("si")) return -SPIServerRequestErrors.SESSION_SIGN_IV_MISSING;
            if (!incomingSessionObject.has("ss")) return -SPIServerRequestErrors.SESSION_SIGN_SECRET_MISSING;
            if (!incomingSessionObject.has("di")) return -SPIServerRequestErrors.SESSION_DATA_IV_MISSING;
            if (!incomingSessionObject.has("ds")) return -SPIServerRequestErrors.SESSION_DATA_SECRET_MISSING;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

        //Decrypt
        if (vEncrypted) {
            //Decrypt incoming data
            String vInSignIv = null;
            String vInSignSecret = null;
            String vInDataIv = null;
            String vInDataSecret = null;

            //Decrypt sign iv
            cRequest.newUpdate(cContext.getString(R.string.decrypting_sign_iv));
            try {
                // Each RSA field is base64 text decrypted to the plain IV or secret string; a
                // missing field throws JSONException from getString into the same catch, so it
                // reports a decryption failure, not a parse error.
                vInSignIv = new String(decryptWithRSA(incomingSessionObject.getString("si")));
            } catch (Exception e) {
                e.printStackTrace();
                return -SPIServerRequestErrors.SESSION_SIGN_IV_DECRYPTION_FAILED;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

            //Decrypt sign secret
            cRequest.newUpdate(cContext.getString(R.string.decrypting_sign_secret));
            try {
                vInSignSecret = new String(decryptWithRSA(incomingSessionObject.getString("ss")));
            } catch (Exception e) {
                e.printStackTrace();
                return -SPIServerRequestErrors.SESSION_SIGN_SECRET_DECRYPTION_FAILED;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

            //Decrypt data iv
            cRequest.newUpdate(cContext.getString(R.string.decrypting_data_iv));
            try {
                vInDataIv = new String(decryptWithRSA(incomingSessionObject.getString("di")));
            } catch (Exception e) {
                e.printStackTrace();
                return -SPIServerRequestErrors.SESSION_DATA_IV_DECRYPTION_FAILED;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

            //Decrypt data secret
            cRequest.newUpdate(cContext.getString(R.string.decrypting_data_secret));
            try {
                vInDataSecret = new String(decryptWithRSA(incomingSessionObject.getString("ds")));
            } catch (Exception e) {
                e.printStackTrace();
                return -SPIServerRequestErrors.SESSION_DATA_SECRET_DECRYPTION_FAILED;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

            //Initialize AES
            initializeAES(vInSignIv, vInSignSecret);

            //Decrypt signs
            byte[] vInSignIvSignature = null;
            byte[] vInSignSecretSignature = null;
            byte[] vInDataIvSignature = null;
            byte[] vInDataSecretSignature = null;

            //Decrypt sign iv signature
            cRequest.newUpdate(cContext.getString(R.string.decrypting_sign_iv_signature));
            try {
                // The sign context, built just before from the decrypted si and ss, turns each
                // *Sig field into raw signature bytes; a missing *Sig field throws here and also
                // reports a decryption failure.
                vInSignIvSignature = decryptBytesWithAES(incomingSessionObject.getString("siSig"));
            } catch (Exception e) {
                e.printStackTrace();
                return -SPIServerRequestErrors.SESSION_SIGN_IV_SIGNATURE_DECRYPTION_FAILED;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

            //Verify signature
            cRequest.newUpdate(cContext.getString(R.string.verifying_sign_iv_signature));
            try {
                // Each key is verified over its decrypted plain string, the same bytes the sender
                // signed before encrypting; a mismatch returns before any later key is used.
                if (!verify(vInSignIv, vInSignIvSignature)) return -SPIServerRequestErrors.SESSION_SIGN_IV_SIGNATURE_INVALID;
            } catch (Exception e) {
                e.printStackTrace();
                return -SPIServerRequestErrors.SESSION_SIGN_IV_SIGNATURE_ERROR;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

            //Decrypt sign secret signature
            cRequest.newUpdate(cContext.getString(R.string.decrypting_sign_secret_signature));
            try {
                vInSignSecretSignature = decryptBytesWithAES(incomingSessionObject.getString("ssSig"));
            } catch (Exception e) {
                e.printStackTrace();
                return -SPIServerRequestErrors.SESSION_SIGN_SECRET_SIGNATURE_DECRYPTION_FAILED;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

            //Verify signature
            cRequest.newUpdate(cContext.getString(R.string.verifying_sign_secret_signature));
            try {
                if (!verify(vInSignSecret, vInSignSecretSignature)) return -SPIServerRequestErrors.SESSION_SIGN_SECRET_SIGNATURE_INVALID;
            } catch (Exception e) {
                e.printStackTrace();
                return -SPIServerRequestErrors.SESSION_SIGN_SECRET_SIGNATURE_ERROR;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

            //Decrypt data iv signature
            cRequest.newUpdate(cContext.getString(R.string.decrypting_data_iv_signature));
            try {
                vInDataIvSignature = decryptBytesWithAES(incomingSessionObject.getString("diSig"));
            } catch (Exception e) {
                e.printStackTrace();
                return -SPIServerRequestErrors.SESSION_DATA_IV_SIGNATURE_DECRYPTION_FAILED;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

            //Verify signature
            cRequest.newUpdate(cContext.getString(R.string.verifying_data_iv_signature));
            try {
                if (!verify(vInDataIv, vInDataIvSignature)) return -SPIServerRequestErrors.SESSION_DATA_IV_SIGNATURE_INVALID;
            } catch (Exception e) {
                e.printStackTrace();
                return -SPIServerRequestErrors.SESSION_DATA_IV_SIGNATURE_ERROR;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

            //Decrypt data secret signature
            cRequest.newUpdate(cContext.getString(R.string.decrypting_data_secret_signature));
            try {
                vInDataSecretSignature = decryptBytesWithAES(incomingSessionObject.getString("dsSig"));
            } catch (Exception e) {
                e.printStackTrace();
                return -SPIServerRequestErrors.SESSION_DATA_SECRET_SIGNATURE_DECRYPTION_FAILED;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

            //Verify signature
            cRequest.newUpdate(cContext.getString(R.string.verifying_data_secret_signature));
            try {
                // The data IV and secret are used only after all four key signatures have passed.
                if (!verify(vInDataSecret, vInDataSecretSignature)) return -SPIServerRequestErrors.SESSION_DATA_SECRET_SIGNATURE_INVALID;
            } catch (Exception e) {
                e.printStackTrace();
                return -SPIServerRequestErrors.SESSION_DATA_SECRET_SIGNATURE_ERROR;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

            //Initialize AES
            initializeAES(vInDataIv, vInDataSecret);

            //Decrypt data
            cRequest.newUpdate(cContext.getString(R.string.decrypting_data));
            try {
                // The data context decrypts the outer message's data field, and decryptWithAES
                // trims characters at or below U+0020, NUL included, from both ends. A missing
                // data field throws JSONException, caught first as MESSAGE_PARSE_ERROR; any other
                // failure becomes DATA_DECRYPTION_FAILED.
                vData = decryptWithAES(incomingMessage.getString("data"));

                //Remove padding
                cRequest.newUpdate(cContext.getString(R.string.removing_data_padding));
                // Strips the random text around the payload by keeping the first '{' through the
                // last '}'. E.g. xQ9{"status":0}Zr gives start 3 and end 14, so substring(3, 15)
                // yields {"status":0}. The cut is exact only when neither padding contains a
                // brace.
                int vStartIndex = vData.indexOf("{");
                if (vStartIndex == -1) {
                    return -SPIServerRequestErrors.DATA_PARSE_LEFT_PADDING_ERROR;
                }

                int vEndIndex = vData.lastIndexOf("}");
                if (vEndIndex == -1) {
                    return -SPIServerRequestErrors.DATA_PARSE_RIGHT_PADDING_ERROR;
                }

                vData = vData.substring(vStartIndex, vEndIndex + 1);
            } catch (JSONException e) {
                e.printStackTrace();
                return -SPIServerRequestErrors.MESSAGE_PARSE_ERROR;
            } catch (Exception e) {
                e.printStackTrace();
                return -SPIServerRequestErrors.DATA_DECRYPTION_FAILED;
            }

            //Move forward to decrypt signature
            //Initialize AES
            initializeAES(vInSignIv, vInSignSecret);

        } else {
            //Not encrypted
            resultCode = SPIServerRequestErrors.MESSAGE_NOT_ENCRYPTED;
            try {
                // Plain messages carry the payload as text in data, with no padding to strip;
                // resultCode now marks this branch for the signature and status steps.
                vData = incomingMessage.getString("data").trim();
            } catch (JSONException e) {
                e.printStackTrace();
                return -SPIServerRequestErrors.MESSAGE_PARSE_ERROR;
            }
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

        //Verify signature
        String vDataSignature = null;
        try {
            // dataSig is read from the session object, not the outer message; a plain message uses
            // it unchanged as base64 text, and a missing one returns DATA_SIGNATURE_MISSING in
            // both branches.
            vDataSignature = incomingSessionObject.getString("dataSig");
        } catch (JSONException e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.DATA_SIGNATURE_MISSING;
        }

        //Decrypt signature if necessary
        if (resultCode != SPIServerRequestErrors.MESSAGE_NOT_ENCRYPTED) {
            try {
                cRequest.newUpdate(cContext.getString(R.string.decrypting_data_signature));
                // dataSig was encrypted with the sign context, which is why the encrypted branch
                // switched cCrypto back to the sign IV and secret before leaving; the decrypted
                // bytes are re-encoded to base64 so both branches hand verify the same form.
                vDataSignature = new String(Base64Coder.encode(decryptBytesWithAES(vDataSignature)));
            } catch (Exception e) {
                e.printStackTrace();
                return -SPIServerRequestErrors.DATA_SIGNATURE_DECRYPTION_FAILED;
            }
        } else {
            cRequest.newUpdate(cContext.getString(R.string.fetching_data_signature));
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

        //Verify signature
        cRequest.newUpdate(cContext.getString(R.string.verifying_data_signature));
        try {
            // The signature covers the payload after trimming and padding removal, matching
            // prepareOutgoingData, which signs its input before padding it.
            if (!verify(vData.getBytes(), vDataSignature)) return -SPIServerRequestErrors.DATA_SIGNATURE_INVALID;
        } catch (Exception e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.DATA_SIGNATURE_ERROR;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

        //Parse data and read status
        try {
            // A plain message returns MESSAGE_NOT_ENCRYPTED plus status, an encrypted one returns
            // status alone. E.g. status 0 gives MESSAGE_NOT_ENCRYPTED when plain and 0 when
            // encrypted. incomingData is already set if status is then missing, and that case
            // returns DATA_PARSE_ERROR.
            this.incomingData = (JSONObject) new JSONTokener(vData).nextValue();
            if (resultCode == SPIServerRequestErrors.MESSAGE_NOT_ENCRYPTED) {
                resultCode += this.incomingData.getInt("status");
            } else {
                resultCode = this.incomingData.getInt("status");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.DATA_PARSE_ERROR;
        }
        return resultCode;
    }

    //Return outgoing data
    public String outgoingData() {
        // Null until prepareOutgoingData reaches its last step; holds the padded, encrypted
        // payload, not the text that was passed in.
        return this.vData;
    }

    //Return outgoing session
    public String outgoingSession() {
        // Null until prepareOutgoingData stores the session JSON near its end.
        return this.vSession;
    }

    //Encrypt outgoing data
    public Integer prepareOutgoingData(String vData) {
        //Secure data
        cRequest.newUpdate(cContext.getString(R.string.securing_outgoing_data));

        //Generate key/ivs
        String vDataIv = randomHexString(16);
        // Fresh values for each message: IVs are 16 hex characters (64 random bits) and secrets 32
        // (128 random bits), passed to MCrypt as strings; the sign pair protects the signatures
        // and the data pair protects the payload.
        String vDataSecret = randomHexString(32);
        String vSignIv = randomHexString(16);
        String vSignSecret = randomHexString(32);

        //Initialize crypto with signature iv/secret
        initializeAES(vSignIv, vSignSecret);

        //Check if cancelled or not
        if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

        //Encrypt ivs/keys and prepare signatures
        String vEDI = null;
        String vEDS = null;
        String vESI = null;
        String vESS = null;
        cRequest.newUpdate(cContext.getString(R.string.preparing_session_object));
        // Receives di, ds, si and ss now and the five signature fields later, under the same keys
        // processIncomingData reads.
        JSONObject vSessionObject = new JSONObject();

        //Check if cancelled or not
        if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

        //Encrypt data iv
        cRequest.newUpdate(cContext.getString(R.string.encrypting_data_iv));
        try {
            // Each IV or secret is RSA-encrypted as the bytes of its hex string under the server
            // public key and base64-encoded so it can sit in JSON.
            vEDI = encryptWithRSA_b64(vDataIv.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.SESSION_DATA_IV_ENCRYPTION_FAILED;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

        //Encrypt data secret
        cRequest.newUpdate(cContext.getString(R.string.encrypting_data_secret));
        try {
            vEDS = encryptWithRSA_b64(vDataSecret.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.SESSION_DATA_SECRET_ENCRYPTION_FAILED;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

        //Encrypt sign iv
        cRequest.newUpdate(cContext.getString(R.string.encrypting_sign_iv));
        try {
            vESI = encryptWithRSA_b64(vSignIv.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.SESSION_SIGN_IV_ENCRYPTION_FAILED;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

        //Encrypt sign secret
        cRequest.newUpdate(cContext.getString(R.string.encrypting_sign_secret));
        try {
            vESS = encryptWithRSA_b64(vSignSecret.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.SESSION_SIGN_SECRET_ENCRYPTION_FAILED;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

        //Store encrypted data in session object

        //Store data iv
        try {
            // Each put has its own try so a failure reports which field could not be stored.
            vSessionObject.put("di", vEDI);
        } catch (JSONException e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.SESSION_DATA_IV_TO_JSON_FAILED;
        }

        //Store data secret
        try {
            vSessionObject.put("ds", vEDS);
        } catch (JSONException e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.SESSION_DATA_SECRET_TO_JSON_FAILED;
        }

        //Store signature iv
        try {
            vSessionObject.put("si", vESI);
        } catch (JSONException e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.SESSION_SIGN_IV_TO_JSON_FAILED;
        }

        //Store signature secret
        try {
            vSessionObject.put("ss", vESS);
        } catch (JSONException e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.SESSION_SIGN_SECRET_TO_JSON_FAILED;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

        //Sign iv/keys and prepare signatures
        cRequest.newUpdate(cContext.getString(R.string.signing_data_iv));
        byte[] vRawDataIvSignature = null;
        try {
            // Signs the plain IV string, not its RSA ciphertext, so a receiver must decrypt before
            // verifying; the raw signature is then AES-encrypted with the sign context set at the
            // start.
            vRawDataIvSignature = sign(vDataIv.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.SESSION_DATA_IV_SIGN_ERROR;
        }
        //Create signed outgoing object
        String vDataIvSignatureEncrypted = null;
        cRequest.newUpdate(cContext.getString(R.string.encrypting_data_iv_signature));
        try {
            vDataIvSignatureEncrypted = encryptWithAES(vRawDataIvSignature);
        } catch (Exception e) {
            e.printStackTrace();
            return -1211;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

        cRequest.newUpdate(cContext.getString(R.string.signing_data_secret));
        byte[] vRawDataSecretSignature = null;
        try {
            vRawDataSecretSignature = sign(vDataSecret.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.SESSION_DATA_SECRET_SIGN_ERROR;
        }

        //Create signed outgoing object
        cRequest.newUpdate(cContext.getString(R.string.encrypting_data_secret_signature));
        String vDataSecretSignatureEncrypted = null;
        try {
            vDataSecretSignatureEncrypted = encryptWithAES(vRawDataSecretSignature);
        } catch (Exception e) {
            e.printStackTrace();
            return -1221;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

        cRequest.newUpdate(cContext.getString(R.string.signing_sign_iv));
        byte[] vRawSignIvSignature = null;
        try {
            vRawSignIvSignature = sign(vSignIv.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.SESSION_SIGN_IV_SIGN_ERROR;
        }

        //Create signed outgoing object
        cRequest.newUpdate(cContext.getString(R.string.encrypting_sign_iv_signature));
        String vSignIvSignatureEncrypted = null;
        try {
            vSignIvSignatureEncrypted = encryptWithAES(vRawSignIvSignature);
        } catch (Exception e) {
            e.printStackTrace();
            return -1251;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

        cRequest.newUpdate(cContext.getString(R.string.signing_sign_secret));
        byte[] vRawSignSecretSignature = null;
        try {
            vRawSignSecretSignature = sign(vSignSecret.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.SESSION_SIGN_SECRET_SIGN_ERROR;
        }

        //Create signed outgoing object
        cRequest.newUpdate(cContext.getString(R.string.encrypting_sign_secret_signature));
        String vSignSecretSignatureEncrypted = null;
        try {
            vSignSecretSignatureEncrypted = encryptWithAES(vRawSignSecretSignature);
        } catch (Exception e) {
            e.printStackTrace();
            return -1261;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

        //Sign data and prepare signature
        cRequest.newUpdate(cContext.getString(R.string.signing_data));
        byte[] vRawDataSignature = null;
        try {
            // Signs the unpadded text, matching processIncomingData, which verifies only after
            // cutting the padding away.
            vRawDataSignature = sign(vData.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.DATA_SIGN_ERROR;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

        //Create signed outgoing object
        cRequest.newUpdate(cContext.getString(R.string.encrypting_data_signature));
        String vDataSignatureEncrypted = null;
        try {
            // Like the key signatures, the payload signature is encrypted with the sign context,
            // not the data context.
            vDataSignatureEncrypted = encryptWithAES(vRawDataSignature);
        } catch (Exception e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.DATA_SIGNATURE_ENCRYPTION_FAILED;
        }

        //Add signatures to session
        try {
            vSessionObject.put("diSig", vDataIvSignatureEncrypted);
            vSessionObject.put("dsSig", vDataSecretSignatureEncrypted);
            vSessionObject.put("siSig", vSignIvSignatureEncrypted);
            vSessionObject.put("ssSig", vSignSecretSignatureEncrypted);
            vSessionObject.put("dataSig", vDataSignatureEncrypted);
        } catch (Exception e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.SESSION_SIGNATURES_TO_JSON_FAILED;
        }
        // The session string is stored before the payload is encrypted, so a cancel or failure
        // after this leaves vSession new while vData keeps its earlier value.
        this.vSession = vSessionObject.toString();

        //Check if cancelled or not
        if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

        //Add random padding around data
        cRequest.newUpdate(cContext.getString(R.string.adding_random_padding_to_data));
        // Adds 128 characters from getRandomString on each side; since processIncomingData
        // recovers a payload by cutting from the first '{' to the last '}', a payload meant for
        // that cut must be a JSON object text.
        String vPaddedData = SPIServerRequest.getRandomString(128) + vData + SPIServerRequest.getRandomString(128);

        //Check if cancelled or not
        if (cRequest.isCancelled()) return SPIServerRequestErrors.CANCELED;

        //Switch to main object
        //Initialize AES
        initializeAES(vDataIv, vDataSecret);

        //Create data object
        cRequest.newUpdate(cContext.getString(R.string.encrypting_data));
        try {
            // Only now does cCrypto use the data IV and secret; the result overwrites the field,
            // while the signing step above used the parameter.
            this.vData = encryptWithAES(vPaddedData);
        } catch (Exception e) {
            e.printStackTrace();
            return -SPIServerRequestErrors.DATA_ENCRYPTION_FAILED;
        }

        //Empty crypto object
        cCrypto = null;

        // cCrypto was cleared just before, so any further AES helper call needs a new
        // initializeAES first; 0 means every step succeeded.
        return 0;
    }

    //Generate random hex string
    private static String randomHexString(int length) {
        // A new SecureRandom for each call; Character.forDigit with radix 16 maps 0-15 to '0'-'9'
        // and lowercase 'a'-'f', e.g. 11 gives 'b'.
        SecureRandom cRandom = new SecureRandom();
        StringBuilder vBuilder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            vBuilder.append(Character.forDigit(cRandom.nextInt(16), 16));
        }
        return vBuilder.toString();
    }

    /**
     * Reads the bundled asset spi.server.public.key as DER X.509 SubjectPublicKeyInfo bytes and
     * builds an RSA key with the default KeyFactory; any failure shows an alert and returns null.
     */
    public static PublicKey getServerPublicKey(Context cContext) {
        //Open public key
        PublicKey cPublicKey = null;
        try (InputStream vPublicKeyFile = cContext.getAssets().open("spi.server.public.key")) {
            byte[] vPublicKeyBuffer = new byte[vPublicKeyFile.available()];
            vPublicKeyFile.read(vPublicKeyBuffer);

            KeyFactory cFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(vPublicKeyBuffer);
            cPublicKey = cFactory.generatePublic(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
            Alerts.show(cContext, cContext.getString(R.string.err_could_not_open_server_public_key));
            return null;
        }

        return cPublicKey;
    }
}
