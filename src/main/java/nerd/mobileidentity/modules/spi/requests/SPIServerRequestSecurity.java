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
 * Secures one exchange with the server. RSA protects the per-message AES ivs and secrets, and each
 * iv, secret and data body carries an RSA signature that is itself AES-encrypted.
 */
public class SPIServerRequestSecurity {
    KeyPair vKeyPair;
    PublicKey vServerPublicKey;
    SPIServerRequest cRequest = null;
    Context cContext = null;
    MCrypt cCrypto = null;
    String vSession = null;
    String vData = null;
    JSONObject incomingData = null;

    static {
        // Registers the Spongy Castle provider once per class load. Every Signature and Cipher
        // lookup below asks for provider "SC" by name and would fail with NoSuchProviderException
        // without it.
        Security.addProvider(new BouncyCastleProvider());
    }

    final static String vSignProvider = "SC";
    final static String vSignMode = "SHA512withRSA";
    final static String vCipherProvider = "SC";
    /**
     * OAEP with SHA-512 limits the plaintext per RSA block. For a 2048-bit key that is 256 - 2*64
     * - 2 = 126 bytes, which fits the 16- and 32-character hex ivs and secrets sent here.
     */
    final static String vCipherMode = "RSA/ECB/OAEPWithSHA-512AndMGF1Padding";

    //Initializer
    public SPIServerRequestSecurity(SPIServerRequest cRequest, Integer vPassport, Integer vIdentity_key) {
        // The server key starts null, so setServerPublicKey must be called before any verify or
        // RSA encrypt.
        this.vServerPublicKey = null;
        this.cRequest = cRequest;
        this.cContext = cRequest.getContext();
    }

    public void setKeyPair(KeyPair pair) {
        //Set keypair
        this.vKeyPair = pair;
    }

    public void setServerPublicKey(PublicKey key) {
        //Set public key
        this.vServerPublicKey = key;
    }

    /**
     * Signs with our own private key, so setKeyPair must be called before prepareOutgoingData.
     */
    private byte[] sign(byte[] data) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
        //Sign data
        Signature sig = Signature.getInstance(vSignMode, vSignProvider); //Spongy
        sig.initSign(vKeyPair.getPrivate(), new SecureRandom());
        sig.update(data);

        return sig.sign();
    }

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
        // Every incoming signature is checked against the server public key, so it must have been
        // made with the server's private key.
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
        // Outgoing RSA always encrypts to the server public key. Only the server can recover the
        // ivs and secrets.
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
        // Incoming RSA is decrypted with our own private key, the counterpart of the encryption
        // the server does.
        cCipher.init(Cipher.DECRYPT_MODE, vKeyPair.getPrivate());
        return cCipher.doFinal(vData);

    }

    //Return incoming data
    public JSONObject getIncomingData() {
        // Null until processIncomingData has parsed a message. It can also be set even when the
        // later status read fails.
        return this.incomingData;
    }

    //Decrypt incoming data
    public Integer processIncomingData(String vNewData) {
        cRequest.newUpdate(cContext.getString(R.string.verifying_incoming_data));
        Integer resultCode = -1;

        //Parse incoming message
        String vData = null;
        JSONObject incomingMessage = null;
        try {
            incomingMessage = (JSONObject) new JSONTokener(vNewData).nextValue();
        } catch (JSONException | ClassCastException e) {
            e.printStackTrace();
            return -2101;
        }

        //Session handling
        cRequest.newUpdate(cContext.getString(R.string.checking_for_session));
        Boolean vEncrypted = false;
        String incomingSession = null;
        if (incomingMessage.has("session")) {
            //Init data
            try {
                incomingSession = incomingMessage.getString("session").trim();
            } catch (JSONException e) {
                e.printStackTrace();
                return -2101;
            }
            //Check status
            if (incomingSession.length() <= 0) return -2200;
        } else return -2200;

        //Check if cancelled or not
        if (cRequest.isCancelled()) return 9;

        //Determine if we need to decrypt or not
        JSONObject incomingSessionObject = null;
        try {
            incomingSessionObject = (JSONObject) new JSONTokener(incomingSession).nextValue();
        } catch (JSONException | ClassCastException e) {
            e.printStackTrace();
            return -2201;
        }

        //Check if session is available
        if (incomingSessionObject.has("di") && incomingSessionObject.has("ds") && incomingSessionObject.has("si") && incomingSessionObject.has("ss")) {
            vEncrypted = true;
        } else if (incomingSessionObject.has("di") || incomingSessionObject.has("ds") || incomingSessionObject.has("si") || incomingSessionObject.has("ss")) {
            if (!incomingSessionObject.has("si")) return -2210;
            if (!incomingSessionObject.has("ss")) return -2220;
            if (!incomingSessionObject.has("di")) return -2250;
            if (!incomingSessionObject.has("ds")) return -2260;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return 9;

        //Decrypt
        if (vEncrypted) {
            //Decrypt incoming data
            String vIn_AsiData = null;
            String vIn_BssData = null;
            String vIn_CdiData = null;
            String vIn_DdsData = null;

            //Decrypt sign iv
            cRequest.newUpdate(cContext.getString(R.string.decrypting_sign_iv));
            try {
                // The string overload of decryptWithRSA decodes Base64 first, so the session
                // fields carry Base64 of the RSA ciphertext.
                vIn_AsiData = new String(decryptWithRSA(incomingSessionObject.getString("si")));
            } catch (Exception e) {
                e.printStackTrace();
                return -2211;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return 9;

            //Decrypt sign secret
            cRequest.newUpdate(cContext.getString(R.string.decrypting_sign_secret));
            try {
                vIn_BssData = new String(decryptWithRSA(incomingSessionObject.getString("ss")));
            } catch (Exception e) {
                e.printStackTrace();
                return -2221;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return 9;

            //Decrypt data iv
            cRequest.newUpdate(cContext.getString(R.string.decrypting_data_iv));
            try {
                vIn_CdiData = new String(decryptWithRSA(incomingSessionObject.getString("di")));
            } catch (Exception e) {
                e.printStackTrace();
                return -2251;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return 9;

            //Decrypt data secret
            cRequest.newUpdate(cContext.getString(R.string.decrypting_data_secret));
            try {
                vIn_DdsData = new String(decryptWithRSA(incomingSessionObject.getString("ds")));
            } catch (Exception e) {
                e.printStackTrace();
                return -2261;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return 9;

            //Initialize AES
            initializeAES(vIn_AsiData, vIn_BssData);

            //Decrypt signs
            byte[] vIn_AsiSignature = null;
            byte[] vIn_BssSignature = null;
            byte[] vIn_CdiSignature = null;
            byte[] vIn_DdsSignature = null;

            //Decrypt sign iv signature
            cRequest.newUpdate(cContext.getString(R.string.decrypting_sign_iv_signature));
            try {
                vIn_AsiSignature = decryptBytesWithAES(incomingSessionObject.getString("siSig"));
            } catch (Exception e) {
                e.printStackTrace();
                return -2231;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return 9;

            //Verify signature
            cRequest.newUpdate(cContext.getString(R.string.verifying_sign_iv_signature));
            try {
                // The signature covers the decrypted hex string's bytes in the default charset.
                // Hex characters are ASCII, so the bytes match what the sender signed.
                if (!verify(vIn_AsiData, vIn_AsiSignature)) return -2232;
            } catch (Exception e) {
                e.printStackTrace();
                return -2233;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return 9;

            //Decrypt sign secret signature
            cRequest.newUpdate(cContext.getString(R.string.decrypting_sign_secret_signature));
            try {
                vIn_BssSignature = decryptBytesWithAES(incomingSessionObject.getString("ssSig"));
            } catch (Exception e) {
                e.printStackTrace();
                return -2241;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return 9;

            //Verify signature
            cRequest.newUpdate(cContext.getString(R.string.verifying_sign_secret_signature));
            try {
                if (!verify(vIn_BssData, vIn_BssSignature)) return -2242;
            } catch (Exception e) {
                e.printStackTrace();
                return -2243;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return 9;

            //Decrypt data iv signature
            cRequest.newUpdate(cContext.getString(R.string.decrypting_data_iv_signature));
            try {
                vIn_CdiSignature = decryptBytesWithAES(incomingSessionObject.getString("diSig"));
            } catch (Exception e) {
                e.printStackTrace();
                return -2271;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return 9;

            //Verify signature
            cRequest.newUpdate(cContext.getString(R.string.verifying_data_iv_signature));
            try {
                if (!verify(vIn_CdiData, vIn_CdiSignature)) return -2272;
            } catch (Exception e) {
                e.printStackTrace();
                return -2273;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return 9;

            //Decrypt data secret signature
            cRequest.newUpdate(cContext.getString(R.string.decrypting_data_secret_signature));
            try {
                vIn_DdsSignature = decryptBytesWithAES(incomingSessionObject.getString("dsSig"));
            } catch (Exception e) {
                e.printStackTrace();
                return -2281;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return 9;

            //Verify signature
            cRequest.newUpdate(cContext.getString(R.string.verifying_data_secret_signature));
            try {
                if (!verify(vIn_DdsData, vIn_DdsSignature)) return -2282;
            } catch (Exception e) {
                e.printStackTrace();
                return -2283;
            }

            //Check if cancelled or not
            if (cRequest.isCancelled()) return 9;

            //Initialize AES
            initializeAES(vIn_CdiData, vIn_DdsData);

            //Decrypt data
            cRequest.newUpdate(cContext.getString(R.string.decrypting_data));
            try {
                vData = decryptWithAES(incomingMessage.getString("data"));

                //Remove padding
                cRequest.newUpdate(cContext.getString(R.string.removing_data_padding));
                // The body is wrapped in random padding. Everything from the first '{' to the last
                // '}' is kept. For example "ab{"status":1}cd" becomes "{"status":1}". Braces
                // inside the padding would be kept too.
                int vIndex_ = vData.indexOf("{");
                if (vIndex_ == -1) {
                    return -2303;
                }

                int vIndex__ = vData.lastIndexOf("}");
                if (vIndex__ == -1) {
                    return -2304;
                }

                // The substring must give back exactly the bytes the sender signed, or the data
                // signature check below fails.
                vData = vData.substring(vIndex_, vIndex__ + 1);
            } catch (JSONException e) {
                e.printStackTrace();
                return -2101;
            } catch (Exception e) {
                e.printStackTrace();
                return -2302;
            }

            //Move forward to decrypt signature
            //Initialize AES
            initializeAES(vIn_AsiData, vIn_BssData);

        } else {
            //Not encrypted
            resultCode = 100000;
            try {
                vData = incomingMessage.getString("data").trim();
            } catch (JSONException e) {
                e.printStackTrace();
                return -2101;
            }
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return 9;

        //Verify signature
        String vDataSignature = null;
        try {
            // dataSig is required on both paths. Without it the method returns -2310.
            vDataSignature = incomingSessionObject.getString("dataSig");
        } catch (JSONException e) {
            e.printStackTrace();
            return -2310;
        }

        //Decrypt signature if necessary
        if (resultCode != 100000) {
            try {
                cRequest.newUpdate(cContext.getString(R.string.decrypting_data_signature));
                // Decrypts to raw signature bytes, then re-encodes them as Base64 so both paths
                // can share the Base64-taking verify overload.
                vDataSignature = new String(Base64Coder.encode(decryptBytesWithAES(vDataSignature)));
            } catch (Exception e) {
                e.printStackTrace();
                return -2311;
            }
        } else {
            // On the plain path dataSig is used as sent, as Base64 of the raw signature.
            cRequest.newUpdate(cContext.getString(R.string.fetching_data_signature));
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return 9;

        //Verify signature
        cRequest.newUpdate(cContext.getString(R.string.verifying_data_signature));
        try {
            // The signature covers the unpadded body: stripped on the encrypted path, trimmed on
            // the plain path.
            if (!verify(vData.getBytes(), vDataSignature)) return -2312;
        } catch (Exception e) {
            e.printStackTrace();
            return -2313;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return 9;

        //Parse data and read status
        try {
            // A body that is not a JSON object or has no integer "status" returns -2301.
            this.incomingData = (JSONObject) new JSONTokener(vData).nextValue();
            if (resultCode == 100000) {
                resultCode += this.incomingData.getInt("status");
            } else {
                resultCode = this.incomingData.getInt("status");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -2301;
        }
        // The result is a status code or a plain-path offset status. Negative values are failures
        // and 9 means cancelled.
        return resultCode;
    }

    //Return outgoing data
    public String outgoingData() {
        // Hex of the AES-encrypted padded body. Null until prepareOutgoingData has reached its
        // last step.
        return this.vData;
    }

    //Return outgoing session
    public String outgoingSession() {
        // The session JSON holding the RSA-encrypted keys and the AES-encrypted signatures. It is
        // set before the body is encrypted, so it can be non-null even when a later step fails.
        return this.vSession;
    }

    //Encrypt outgoing data
    public Integer prepareOutgoingData(String vData) {
        //Secure data
        cRequest.newUpdate(cContext.getString(R.string.securing_outgoing_data));

        //Generate key/ivs
        String vDataIv = randomHexString(16);
        // The ivs are 16 hex characters and the secrets 32, each character carrying 4 random bits.
        String vDataSecret = randomHexString(32);
        String vSignIv = randomHexString(16);
        String vSignSecret = randomHexString(32);

        //Initialize crypto with signature iv/secret
        initializeAES(vSignIv, vSignSecret);

        //Check if cancelled or not
        if (cRequest.isCancelled()) return 9;

        //Encrypt ivs/keys and prepare signatures
        String vEIDI = null;
        String vEDS = null;
        String vESI = null;
        String vESS = null;
        cRequest.newUpdate(cContext.getString(R.string.preparing_session_object));
        JSONObject vCJ = new JSONObject();

        //Check if cancelled or not
        if (cRequest.isCancelled()) return 9;

        //Encrypt data iv
        cRequest.newUpdate(cContext.getString(R.string.encrypting_data_iv));
        try {
            // Each iv and secret is RSA-encrypted separately, which keeps every block within the
            // OAEP size limit.
            vEIDI = encryptWithRSA_b64(vDataIv.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return -1211;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return 9;

        //Encrypt data secret
        cRequest.newUpdate(cContext.getString(R.string.encrypting_data_secret));
        try {
            vEDS = encryptWithRSA_b64(vDataSecret.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return -1221;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return 9;

        //Encrypt sign iv
        cRequest.newUpdate(cContext.getString(R.string.encrypting_sign_iv));
        try {
            vESI = encryptWithRSA_b64(vSignIv.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return -1251;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return 9;

        //Encrypt sign secret
        cRequest.newUpdate(cContext.getString(R.string.encrypting_sign_secret));
        try {
            vESS = encryptWithRSA_b64(vSignSecret.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return -1261;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return 9;

        //Store encrypted data in session object

        //Store data iv
        try {
            // The field names di, ds, si and ss match what processIncomingData expects on the
            // receiving side.
            vCJ.put("di", vEIDI);
        } catch (JSONException e) {
            e.printStackTrace();
            return -1212;
        }

        //Store data secret
        try {
            vCJ.put("ds", vEDS);
        } catch (JSONException e) {
            e.printStackTrace();
            return -1222;
        }

        //Store signature iv
        try {
            vCJ.put("si", vESI);
        } catch (JSONException e) {
            e.printStackTrace();
            return -1252;
        }

        //Store signature secret
        try {
            vCJ.put("ss", vESS);
        } catch (JSONException e) {
            e.printStackTrace();
            return -1262;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return 9;

        //Sign iv/keys and prepare signatures
        cRequest.newUpdate(cContext.getString(R.string.signing_data_iv));
        byte[] vRawDataIvSignature = null;
        try {
            // The raw hex string is signed, not its encryption, so the receiver verifies after RSA
            // decryption.
            vRawDataIvSignature = sign(vDataIv.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return -1231;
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
        if (cRequest.isCancelled()) return 9;

        cRequest.newUpdate(cContext.getString(R.string.signing_data_secret));
        byte[] vRawDataSecretSignature = null;
        try {
            vRawDataSecretSignature = sign(vDataSecret.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return -1241;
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
        if (cRequest.isCancelled()) return 9;

        cRequest.newUpdate(cContext.getString(R.string.signing_sign_iv));
        byte[] vRawSignIvSignature = null;
        try {
            vRawSignIvSignature = sign(vSignIv.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return -1271;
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
        if (cRequest.isCancelled()) return 9;

        cRequest.newUpdate(cContext.getString(R.string.signing_sign_secret));
        byte[] vRawSignSecretSignature = null;
        try {
            vRawSignSecretSignature = sign(vSignSecret.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return -1281;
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
        if (cRequest.isCancelled()) return 9;

        //Sign data and prepare signature
        cRequest.newUpdate(cContext.getString(R.string.signing_data));
        byte[] vRawDataSignature = null;
        try {
            // The signature covers vData before padding. The receiver must strip the padding
            // exactly to verify it.
            vRawDataSignature = sign(vData.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return -1311;
        }

        //Check if cancelled or not
        if (cRequest.isCancelled()) return 9;

        //Create signed outgoing object
        cRequest.newUpdate(cContext.getString(R.string.encrypting_data_signature));
        String vDataSignatureEncrypted = null;
        try {
            vDataSignatureEncrypted = encryptWithAES(vRawDataSignature);
        } catch (Exception e) {
            e.printStackTrace();
            return -1312;
        }

        //Add signatures to session
        try {
            vCJ.put("diSig", vDataIvSignatureEncrypted);
            vCJ.put("dsSig", vDataSecretSignatureEncrypted);
            vCJ.put("siSig", vSignIvSignatureEncrypted);
            vCJ.put("ssSig", vSignSecretSignatureEncrypted);
            vCJ.put("dataSig", vDataSignatureEncrypted);
        } catch (Exception e) {
            e.printStackTrace();
            return -1291;
        }
        // Built only after every signature has been added, so a session is never published with
        // some fields missing.
        this.vSession = vCJ.toString();

        //Check if cancelled or not
        if (cRequest.isCancelled()) return 9;

        //Add random padding around data
        cRequest.newUpdate(cContext.getString(R.string.adding_random_padding_to_data));
        // 128 random characters go on each side of the body. The receiver strips them by locating
        // the outermost braces.
        String vPaddedData = SPIServerRequest.getRandomString(128) + vData + SPIServerRequest.getRandomString(128);

        //Check if cancelled or not
        if (cRequest.isCancelled()) return 9;

        //Switch to main object
        //Initialize AES
        initializeAES(vDataIv, vDataSecret);

        //Create data object
        cRequest.newUpdate(cContext.getString(R.string.encrypting_data));
        try {
            // "this." is needed because the parameter vData shadows the field that outgoingData
            // returns.
            this.vData = encryptWithAES(vPaddedData);
        } catch (Exception e) {
            e.printStackTrace();
            return -1301;
        }

        //Empty crypto object
        cCrypto = null;

        // 0 means success, 9 means cancelled, and negative values identify the failing step.
        return 0;
    }

    //Generate random hex string
    private static String randomHexString(int length) {
        SecureRandom cRandom = new SecureRandom();
        StringBuilder vBuilder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Character.forDigit with radix 16 yields only '0'-'9' and 'a'-'f'.
            vBuilder.append(Character.forDigit(cRandom.nextInt(16), 16));
        }
        return vBuilder.toString();
    }

    /**
     * Loads the server key from the app assets. Returns null and shows an alert on any failure.
     */
    public static PublicKey getServerPublicKey(Context cContext) {
        //Open public key
        PublicKey cPublicKey = null;
        try (InputStream vPublicKeyFile = cContext.getAssets().open("spi.server.public.key")) {
            byte[] vPublicKeyBuffer = new byte[vPublicKeyFile.available()];
            vPublicKeyFile.read(vPublicKeyBuffer);

            KeyFactory cFactory = KeyFactory.getInstance("RSA");
            // The asset must hold a DER-encoded X.509 SubjectPublicKeyInfo RSA key, not PEM text.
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
