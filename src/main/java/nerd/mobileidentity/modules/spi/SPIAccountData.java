/*
 * Stores one SPI account as a row of spi_accounts through the DatabaseObject base: its ids, an RSA
 * key pair, an encrypted OTP secret, a certificate, and an XOR-masked blob that holds a PKI key
 * and certificate. load turns the string map vData into typed fields, and save writes them back
 * before the base save runs. The OTP secret is encrypted with MCrypt under a caller IV plus stored
 * padding, so getOtpSecret needs that same IV. updatePKI writes the blob with a 16-byte offset and
 * length header, which getPKIKey and getPKICert read after unmasking with the same byte key. A
 * pending-request flag blocks certificate reads until storeCertificate accepts a matching
 * certificate.
 */
package nerd.mobileidentity.modules.spi;

import android.content.Context;
import android.database.DatabaseUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import nerd.mobileidentity.R;
import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.certificates.LocalCertificate;
import nerd.mobileidentity.helpers.DatabaseObject;
import nerd.mobileidentity.helpers.MCrypt;
import nerd.mobileidentity.pki.PKIHelpers;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlrpc.android.Base64Coder;

public class SPIAccountData extends DatabaseObject {
    public static final int updatePKISteps = 0;
    private Integer vUserid;
    private Integer vKeyid;
    private KeyPair vKeyPair;
    private String vOtpSecret;
    /**
     * The first 16 characters of a random UUID, used as the MCrypt IV for the OTP secret and
     * replaced on every secureOtp call.
     */
    private String vIV;
    /**
     * Random UUID characters appended to the caller's IV so that the pair forms the 32-character
     * OTP key; only this half is stored.
     */
    private String vPadding;
    /**
     * Base64 of the blob built by updatePKI, XORed byte by byte with the caller's key, so it
     * cannot be read without that key.
     */
    private String vSecureStorage;
    /**
     * Base64 of the DER certificate, kept unmasked so that getPKICert() can read it without a key.
     */
    private String vCertificate;
    /**
     * Zero while no certificate has been imported or accepted.
     */
    private BigInteger vCertSerial;
    private String vAlias;
    /**
     * Seconds since the epoch, as is the import date below.
     */
    private Long vCreationDate;
    private Long vPKIImportDate;
    private String vCSR;
    /**
     * Set to 1 by updatePKI when no certificate came with the key; storeCertificate resets it to
     * 0.
     */
    private Integer vRequestPending;
    public int position;

    /**
     * Creates an empty record with defaults; nothing is read from the database.
     */
    @SuppressWarnings("serial")
    public SPIAccountData(Context pContext) {
        super(pContext);
        vTable = "spi_accounts";
        // Column names and SQL types of spi_accounts. load and save use the same keys in vData, so
        // a new column must be added in every constructor and in both of those methods.
        vFields = new HashMap<String, String>() {{
            put("creationdate", "BIGINT");
            put("pkiimportdate", "BIGINT");
            put("userid", "INTEGER");
            put("keyid", "INTEGER");
            put("privatekey", "LONGTEXT");
            put("publickey", "LONGTEXT");
            put("otpsecret", "VARCHAR(128)");
            put("iv", "VARCHAR(128)");
            put("padding", "VARCHAR(256)");
            put("securestorage", "LONGTEXT");
            put("alias", "VARCHAR(512)");
            put("certificate", "LONGTEXT");
            put("certserial", "BIGINT");
            put("csr", "VARCHAR(512)");
            put("requestpending", "TINYINT");
        }};
        // Holds column values as strings while they pass between the database and the typed
        // fields.
        this.vData = new HashMap<String, String>();
        vUserid = 0;
        vKeyid = 0;
        vKeyPair = null;
        vOtpSecret = "";
        vIV = "";
        vPadding = "";
        vSecureStorage = "";
        vCertificate = "";
        vCertSerial = BigInteger.ZERO;
        vAlias = "";
        vCreationDate = 0l;
        vPKIImportDate = 0l;
        vCSR = "";
        vRequestPending = 0;
        position = 0;
    }

    /**
     * Sets the same defaults as the empty constructor, then looks the row up by its id through the
     * base init.
     */
    @SuppressWarnings("serial")
    public SPIAccountData(Context pContext, Integer pId) {
        super(pContext);
        vTable = "spi_accounts";
        vFields = new HashMap<String, String>() {{
            put("creationdate", "BIGINT");
            put("pkiimportdate", "BIGINT");
            put("userid", "INTEGER");
            put("keyid", "INTEGER");
            put("privatekey", "LONGTEXT");
            put("publickey", "LONGTEXT");
            put("otpsecret", "VARCHAR(128)");
            put("iv", "VARCHAR(128)");
            put("padding", "VARCHAR(256)");
            put("securestorage", "LONGTEXT");
            put("alias", "VARCHAR(512)");
            put("certificate", "LONGTEXT");
            put("certserial", "BIGINT");
            put("csr", "VARCHAR(512)");
            put("requestpending", "TINYINT");
        }};
        this.vData = new HashMap<String, String>();
        vUserid = 0;
        vKeyid = 0;
        vKeyPair = null;
        vOtpSecret = "";
        vIV = "";
        vPadding = "";
        vSecureStorage = "";
        vCertificate = "";
        vCertSerial = BigInteger.ZERO;
        vAlias = "";
        vCreationDate = 0l;
        vPKIImportDate = 0l;
        vCSR = "";
        vRequestPending = 0;
        position = 0;
        init(pId);
    }

    /**
     * Looks the row up by the pair of user id and key id instead of by the row id.
     */
    @SuppressWarnings("serial")
    public SPIAccountData(Context pContext, Integer pUserid, Integer pKeyid) {
        super(pContext);
        vTable = "spi_accounts";
        vFields = new HashMap<String, String>() {{
            put("creationdate", "BIGINT");
            put("pkiimportdate", "BIGINT");
            put("userid", "INTEGER");
            put("keyid", "INTEGER");
            put("privatekey", "LONGTEXT");
            put("publickey", "LONGTEXT");
            put("otpsecret", "VARCHAR(128)");
            put("iv", "VARCHAR(128)");
            put("padding", "VARCHAR(256)");
            put("securestorage", "LONGTEXT");
            put("alias", "VARCHAR(512)");
            put("certificate", "LONGTEXT");
            put("certserial", "BIGINT");
            put("csr", "VARCHAR(512)");
            put("requestpending", "TINYINT");
        }};
        this.vData = new HashMap<String, String>();
        vUserid = 0;
        vKeyid = 0;
        vKeyPair = null;
        vOtpSecret = "";
        vIV = "";
        vPadding = "";
        vSecureStorage = "";
        vCertificate = "";
        vCertSerial = BigInteger.ZERO;
        vAlias = "";
        vCreationDate = 0l;
        vPKIImportDate = 0l;
        vCSR = "";
        vRequestPending = 0;
        position = 0;
        // sqlEscapeString quotes each value, so ids 5 and 2 give WHERE userid = '5' AND keyid =
        // '2'.
        init("SELECT * FROM " + vTable + " WHERE userid = " + DatabaseUtils.sqlEscapeString(pUserid.toString()) + " AND keyid = " + DatabaseUtils.sqlEscapeString(pKeyid.toString()));
    }

    /**
     * Builds a new account from a key pair and a plain OTP secret; the row is written only when
     * save is called.
     */
    @SuppressWarnings("serial")
    public SPIAccountData(Context pContext, Integer pUserid, Integer pKeyid, KeyPair pKeyPair, byte[] pOtpSecret, String pIV) {
        super(pContext);
        vTable = "spi_accounts";
        vFields = new HashMap<String, String>() {{
            put("creationdate", "BIGINT");
            put("pkiimportdate", "BIGINT");
            put("userid", "INTEGER");
            put("keyid", "INTEGER");
            put("privatekey", "LONGTEXT");
            put("publickey", "LONGTEXT");
            put("otpsecret", "VARCHAR(128)");
            put("iv", "VARCHAR(128)");
            put("padding", "VARCHAR(256)");
            put("securestorage", "LONGTEXT");
            put("alias", "VARCHAR(512)");
            put("certificate", "LONGTEXT");
            put("certserial", "BIGINT");
            put("csr", "VARCHAR(512)");
            put("requestpending", "TINYINT");
        }};
        this.vData = new HashMap<String, String>();
        vUserid = 0;
        vKeyid = 0;
        vKeyPair = null;
        vOtpSecret = "";
        vIV = "";
        vPadding = "";
        vSecureStorage = "";
        vCertificate = "";
        vCertSerial = BigInteger.ZERO;
        vAlias = "";
        vCreationDate = 0l;
        vPKIImportDate = 0l;
        vCSR = "";
        vRequestPending = 0;
        position = 0;
        vKeyPair = pKeyPair;
        vUserid = pUserid;
        vKeyid = pKeyid;
        // Encrypts the OTP secret under pIV plus newly drawn padding; the same pIV must be given
        // to getOtpSecret later.
        secureOtp(pOtpSecret, pIV);
        // Creation time in whole seconds, so 12345678 ms becomes 12345.
        vCreationDate = (System.currentTimeMillis() / 1000l);
    }

    /**
     * Reads the matching row ids through getIdList and builds one SPIAccount per id, so each
     * account loads its own row; the one-argument overload passes an empty query.
     */
    public ArrayList<MobileIdentityAccount> getList(Context pContext, String pQ) {
        ArrayList<Integer> IDs = getIdList(pQ);
        ArrayList<MobileIdentityAccount> accounts = new ArrayList<MobileIdentityAccount>();
        for (Integer id : IDs) {
            accounts.add(new SPIAccount(pContext, id));
        }
        return accounts;
    }

    public ArrayList<MobileIdentityAccount> getList(Context pContext) {
        return this.getList(pContext, "");
    }

    public void load() {
        super.load();
        // Numeric columns are parsed from strings, and a missing or non-numeric value makes these
        // constructors throw.
        vUserid = new Integer(this.vData.get("userid"));
        vKeyid = new Integer(this.vData.get("keyid"));
        vOtpSecret = this.vData.get("otpsecret");
        vIV = this.vData.get("iv");
        vPadding = this.vData.get("padding");
        vSecureStorage = this.vData.get("securestorage");
        vAlias = this.vData.get("alias");
        vCreationDate = new Long(this.vData.get("creationdate")).longValue();
        vPKIImportDate = new Long(this.vData.get("pkiimportdate")).longValue();
        vCertificate = this.vData.get("certificate");
        vCertSerial = new BigInteger(this.vData.get("certserial"));
        vCSR = this.vData.get("csr");
        vRequestPending = new Integer(this.vData.get("requestpending"));

        try {
            // A key that fails to parse is only printed, leaving vKeyPair at its previous value
            // (null after construction); save, toJSONObject and the key getters need it to be
            // non-null.
            vKeyPair = LoadKeyPair(this.vData.get("privatekey"),this.vData.get("publickey"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every typed field into vData before the base save; every field and the key pair must
     * be non-null, because each one is turned into a string here.
     */
    public void save() {
        this.vData.put("userid", this.vUserid.toString());
        this.vData.put("keyid", this.vKeyid.toString());
        this.vData.put("otpsecret", this.vOtpSecret);
        this.vData.put("iv", this.vIV);
        this.vData.put("padding", this.vPadding);
        this.vData.put("securestorage", this.vSecureStorage);
        this.vData.put("alias", this.vAlias);
        this.vData.put("creationdate", this.vCreationDate.toString());
        this.vData.put("pkiimportdate", this.vPKIImportDate.toString());
        this.vData.put("privatekey", this.getPrivateKey());
        this.vData.put("publickey", this.getPublicKey());
        this.vData.put("certificate", this.vCertificate);
        this.vData.put("certserial", this.vCertSerial.toString());
        this.vData.put("csr", this.vCSR);
        this.vData.put("requestpending", this.vRequestPending.toString());
        super.save();
    }

    /**
     * Swaps in a new key pair and re-encrypts the OTP secret under a new IV and padding; nothing
     * is saved until save is called.
     */
    public void reset(KeyPair pKeyPair, byte[] pOtpSecret, String pIV) {
        vKeyPair = pKeyPair;
        secureOtp(pOtpSecret, pIV);
    }

    private void secureOtp(byte[] pOtpSecret, String pIV) {
        // A fresh IV for every encryption: 16 characters taken from a random UUID.
        vIV = UUID.randomUUID().toString().substring(0, 16);
        // The padding is just long enough to make pIV plus padding 32 bytes, so a 16-byte pIV gets
        // 16 padding characters; a pIV longer than 32 bytes makes substring throw.
        vPadding = UUID.randomUUID().toString().substring(0, 32 - pIV.getBytes().length);
        String vSecret = pIV + vPadding;
        MCrypt crypto = new MCrypt(this.vIV, vSecret);
        try {
            // The ciphertext is stored as hex. If encryption throws, vOtpSecret keeps its old
            // value even though vIV and vPadding have already been replaced.
            vOtpSecret = MCrypt.bytesToHex(crypto.encrypt(pOtpSecret));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getListMain() {
        // Shows a localized placeholder until updatePKI has set an alias.
        return this.vAlias.contentEquals("") ? this.cContext.getString(R.string.nothing_imported_yet) : this.vAlias;
    }

    public String getListSub() {
        // Lines are separated by <BR/> markup, and a pending request adds a third line.
        String s = this.cContext.getString(R.string.user_id) + ": " + this.vUserid + "<BR/>" + this.cContext.getString(R.string.key_id) + ": " + this.vKeyid;
        if (vRequestPending > 0) {
            s += "<BR/>" + this.cContext.getString(R.string.certificate_request_pending);
        }
        return s;
    }

    public String getAlias() {
        return this.vAlias;
    }

    public Long getCreationDate() {
        // A negative stored value is reported as 0.
        return (this.vCreationDate > 0) ? this.vCreationDate : 0l;
    }

    public Long getImportDate() {
        return (this.vPKIImportDate > 0) ? this.vPKIImportDate : 0l;
    }

    public Integer getUserid() {
        return this.vUserid;
    }

    public Integer getKeyid() {
        return this.vKeyid;
    }

    /**
     * Rebuilds the 32-byte key from pIV and the stored padding, then decrypts vOtpSecret with the
     * stored IV; returns null if decryption throws.
     */
    public byte[] getOtpSecret(String pIV) {
        String secret = pIV + vPadding;
        byte[] finalSecretBytes = new byte[32];
        int secretBytesLength = secret.getBytes().length;
        // In the normal case the pIV used at encryption plus its padding is exactly 32 bytes (for
        // example 16 + 16), so the first 32 bytes are the original key.
        if (secretBytesLength >= 32) {
            System.arraycopy(secret.getBytes(), 0, finalSecretBytes, 0, 32);
        } else {
            // A shorter secret is filled out with random UUID bytes, so the key differs from the
            // one secureOtp used.
            String tmpData = UUID.randomUUID().toString() + UUID.randomUUID().toString();
            System.arraycopy(tmpData.getBytes(), 0, finalSecretBytes, 0, 32);
            System.arraycopy(secret.getBytes(), 0, finalSecretBytes, 0, secretBytesLength);
            secret = secret + UUID.randomUUID().toString().substring(0, 32 - secret.length());
        }
        secret = new String(finalSecretBytes);

        byte[] decrypted = null;
        MCrypt crypto = new MCrypt(this.vIV, secret);
        try {
            decrypted = crypto.decrypt(vOtpSecret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    public KeyPair getKeyPair() {
        return this.vKeyPair;
    }

    public String getSpinnerText() {
        return this.cContext.getString(R.string.user_id) + ": " + this.vUserid + " | " + this.cContext.getString(R.string.key_id) + ": " + this.vKeyid;
    }

    /**
     * Returns the key id, not the row id.
     */
    public String getValue() {
        return vKeyid.toString();
    }

    public String toString() {
        return this.getSpinnerText();
    }

    /**
     * Writes every stored column under its column name, including both keys and the masked blob. A
     * JSONException stops the filling, and the partly filled object is returned.
     */
    public JSONObject toJSONObject() {
        JSONObject data = new JSONObject();
        try {
            data.put("iv", this.vIV);
            data.put("padding", this.vPadding);
            data.put("userid", this.vUserid);
            data.put("keyid", this.vKeyid);
            data.put("otpsecret", this.vOtpSecret);
            data.put("publickey", this.getPublicKey());
            data.put("privatekey", this.getPrivateKey());
            data.put("securestorage", this.vSecureStorage);
            data.put("creationdate", this.vCreationDate);
            data.put("pkiimportdate", this.vPKIImportDate);
            data.put("alias", this.vAlias);
            data.put("certificate", this.vCertificate);
            data.put("certserial", this.vCertSerial);
            data.put("csr", this.vCSR);
            data.put("requestpending", this.vRequestPending);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public String toJSONString() {
        JSONObject data = this.toJSONObject();
        return data.toString();
    }

    /**
     * Base64 of the public key's X.509 encoding; LoadKeyPair reverses it.
     */
    public String getPublicKey() {
        PublicKey publicKey = this.vKeyPair.getPublic();
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
        return new String(Base64Coder.encode(x509EncodedKeySpec.getEncoded()));
    }

    /**
     * Base64 of the private key's PKCS#8 encoding, which LoadKeyPair reads back.
     */
    public String getPrivateKey() {
        PrivateKey privateKey = this.vKeyPair.getPrivate();
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
        return new String(Base64Coder.encode(pkcs8EncodedKeySpec.getEncoded()));
    }

    /**
     * Decodes both Base64 strings and rebuilds an RSA key pair, so only RSA keys round-trip; bad
     * data throws InvalidKeySpecException to the caller.
     */
    public KeyPair LoadKeyPair(String pPrivate, String pPublic) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64Coder.decode(pPublic));
        PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(Base64Coder.decode(pPrivate));
        PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Decodes the blob and XORs it with ek, which undoes the mask from updatePKI when ek is the
     * same key; ek must be at least as long as the blob.
     */
    public byte[] getSecureStorage(byte[] ek) {
        byte[] encodedData = Base64Coder.decode(vSecureStorage);
        byte[] keyData = ek;
        for (int i = 0; i < encodedData.length; i++) {
            encodedData[i] = (byte) (encodedData[i] ^ keyData[i]);
        }
        return encodedData;
    }

    public PrivateKey getPKIKey(String ek) {
        return getPKIKey(Base64Coder.decode(ek));
    }

    /**
     * Unmasks the blob, reads the key offset and length from the first two header ints, and parses
     * those bytes as an RSA PKCS#8 key. A wrong ek gives meaningless offsets and can make the copy
     * throw.
     */
    public PrivateKey getPKIKey(byte[] ek) {
        byte[] encodedData = getSecureStorage(ek);
        ByteBuffer buf;
        Integer keyOffset = 0;
        Integer keyLength;
        byte[] keyBytes;
        Integer keyOffsetLength = 0;

        // Key offset and length header
        buf = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
        byte[] keyOffsetBytes = new byte[Integer.SIZE / Byte.SIZE];
        System.arraycopy(encodedData, keyOffsetLength, keyOffsetBytes, 0, Integer.SIZE / Byte.SIZE);
        buf.put(keyOffsetBytes);
        buf.rewind();
        // ByteBuffer reads big-endian, so header bytes 00 00 01 2C give offset 300.
        keyOffset = buf.getInt();
        keyOffsetLength += Integer.SIZE / Byte.SIZE;
        buf = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
        byte[] keyLengthBytes = new byte[Integer.SIZE / Byte.SIZE];
        System.arraycopy(encodedData, keyOffsetLength, keyLengthBytes, 0, Integer.SIZE / Byte.SIZE);
        buf.put(keyLengthBytes);
        buf.rewind();
        keyLength = buf.getInt();
        keyOffsetLength += Integer.SIZE / Byte.SIZE;
        keyBytes = new byte[keyLength];
        System.arraycopy(encodedData, keyOffset, keyBytes, 0, keyLength);

        PrivateKey myPrivate = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(keyBytes);
            // A parse failure is printed, and null is returned.
            myPrivate = keyFactory.generatePrivate(privateKeySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myPrivate;
    }

    public Certificate getPKICert() {
        // Parses the unmasked certificate column; returns null while a request is pending.
        return (vRequestPending == 0) ? PKIHelpers.certFromBytes(Base64Coder.decode(vCertificate)) : null;
    }

    public BigInteger getPKICertSerial() {
        return vCertSerial;
    }

    /**
     * Here ek is the Base64 text of the masking key.
     */
    public Certificate getPKICert(String ek) {
        return (vRequestPending == 0) ? getPKICert(Base64Coder.decode(ek)) : null;
    }

    /**
     * Reads the certificate offset and length from header ints three and four, then parses those
     * bytes as X.509; returns null when a request is pending or parsing fails.
     */
    public Certificate getPKICert(byte[] ek) {
        if (vRequestPending > 0) {
            return null;
        }
        byte[] encodedData = getSecureStorage(ek);
        ByteBuffer buf;
        Integer certOffset = 0;
        Integer certLength;
        byte[] certBytes;
        // Skips the 8 bytes that hold the key offset and key length.
        Integer certOffsetLength = 2 * (Integer.SIZE / Byte.SIZE);

        buf = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
        byte[] certOffsetBytes = new byte[Integer.SIZE / Byte.SIZE];
        System.arraycopy(encodedData, certOffsetLength, certOffsetBytes, 0, Integer.SIZE / Byte.SIZE);
        buf.put(certOffsetBytes);
        buf.rewind();
        certOffset = buf.getInt();
        certOffsetLength += Integer.SIZE / Byte.SIZE;
        buf = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
        byte[] certLengthBytes = new byte[Integer.SIZE / Byte.SIZE];
        System.arraycopy(encodedData, certOffsetLength, certLengthBytes, 0, Integer.SIZE / Byte.SIZE);
        buf.put(certLengthBytes);
        buf.rewind();
        certLength = buf.getInt();
        certOffsetLength += Integer.SIZE / Byte.SIZE;
        certBytes = new byte[certLength];
        System.arraycopy(encodedData, certOffset, certBytes, 0, certLength);

        Certificate certificate = null;
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            InputStream certData = new ByteArrayInputStream(certBytes);
            certificate = certFactory.generateCertificate(certData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return certificate;
    }

    /**
     * True only for the value 1, whereas the other checks treat any positive value as pending.
     */
    public Boolean hasPendingRequest() {
        return (vRequestPending == 1) ? true : false;
    }

    public String getCSR() {
        return vCSR;
    }

    public void setCSR(String pCSR) {
        vCSR = pCSR;
    }

    /**
     * Accepts a certificate for a pending request only if it verifies a signature made with the
     * private key in the blob. Returns 0 on success, 7000 when no request is pending, 7100 on a
     * mismatch, and 7001 to 7004 for the caught exceptions.
     */
    public Integer storeCertificate(String ek, Certificate cert) {
        Integer status = 0;
        if (vRequestPending > 0) {
            X509Certificate c = (X509Certificate)cert;
            // The certificate is stored as a LocalCertificate before the key check, so it is kept
            // even when the check fails.
            LocalCertificate newCert = new LocalCertificate(cContext);
            newCert.setCertificate(c);
            newCert.save();
            try {
                // Signs a fixed text with the stored private key and verifies it with the
                // certificate's public key; only a certificate for that key pair passes.
                Signature signature = Signature.getInstance("SHA512withRSA", "SC");
                signature.initSign(getPKIKey(ek), new SecureRandom());
                signature.update("this is what we should be verifying ;)".getBytes());
                byte[] sig = signature.sign();
                signature = Signature.getInstance("SHA512withRSA", "SC");
                signature.initVerify(cert);
                signature.update("this is what we should be verifying ;)".getBytes());
                if (!signature.verify(sig)) {
                    status = 7100;
                } else {
                    // On a match, records the serial and the Base64 DER, clears the pending flag
                    // and persists the row.
                    vCertSerial = c.getSerialNumber();
                    vCertificate = new String(Base64Coder.encode(c.getEncoded()));
                    vRequestPending = 0;
                    this.save();
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                status = 7001;
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
                status = 7002;
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                status = 7003;
            } catch (SignatureException | CertificateEncodingException e) {
                e.printStackTrace();
                status = 7004;
            }
        } else {
            status = 7000;
        }
        return status;
    }

    public void updatePKI(byte[] ek, byte[] keyBytes, byte[] certBytes, String alias) {
        // Import time in seconds; the alias and certificate column are set before any check.
        vPKIImportDate = System.currentTimeMillis() / 1000l;
        vAlias = alias;
        vCertificate = new String(Base64Coder.encode(certBytes));
        // A certificate of more than one byte is parsed and kept; otherwise the account waits for
        // one through storeCertificate.
        if (certBytes != null && certBytes.length > 1) {
            X509Certificate cert = (X509Certificate)PKIHelpers.certFromBytes(certBytes);
            vCertSerial = cert.getSerialNumber();
            LocalCertificate newCert = new LocalCertificate(cContext);
            newCert.setCertificate(cert);
            newCert.save();
        } else {
            vCertSerial = BigInteger.ZERO;
            vRequestPending = 1;
        }
        // Redraws the filler byte until it differs from the first and last byte of both the key
        // and the certificate; both arrays must be non-empty.
        byte[] paddingTmp = new byte[1];
        Boolean paddingOK = false;
        byte padding;
        Random generator = new SecureRandom();
        do {
            generator.nextBytes(paddingTmp);
            padding = paddingTmp[0];
            if (keyBytes[0] != padding && keyBytes[keyBytes.length - 1] != padding && certBytes[0] != padding && certBytes[certBytes.length - 1] != padding) {
                paddingOK = true;
            }
        } while (!paddingOK);
        // Filler space around the two blocks. The bounds below need at least 152 free bytes: a
        // paddingSpace of 151 gives nextInt(0), which throws.
        Integer paddingSpace = (ek.length - keyBytes.length - certBytes.length);
        // The left gap runs from 50 up to two-thirds of the space minus 51, which keeps it clear
        // of the 16-byte header; a paddingSpace of 900 gives 50 to 549.
        Integer paddingSpaceLeft = generator.nextInt((paddingSpace * 2 / 3) - 100) + 50;
        // The middle gap runs from 50 up to paddingSpace minus left minus 51, so the certificate
        // ends at least 51 bytes before the end; with left 300 of 900 it is 50 to 549.
        Integer paddingSpaceMid = generator.nextInt((paddingSpace - paddingSpaceLeft) - 100) + 50;

        // The blob has exactly ek's length and starts out as all filler.
        byte[] encodedData = new byte[ek.length];
        int i;
        for (i = 0; i < ek.length; i++) {
            encodedData[i] = padding;
        }
        // The key goes at offset left, and the certificate goes after the middle gap.
        System.arraycopy(keyBytes, 0, encodedData, paddingSpaceLeft, keyBytes.length);
        System.arraycopy(certBytes, 0, encodedData, paddingSpaceLeft + keyBytes.length + paddingSpaceMid, certBytes.length);
        byte[] headerField;
        Integer index = 0;
        // The header is four big-endian ints at bytes 0 to 15: key offset, key length, certificate
        // offset and certificate length. It overwrites only filler, since the key starts at 50 or
        // later.
        headerField = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(paddingSpaceLeft).array();
        System.arraycopy(headerField, 0, encodedData, index, headerField.length);
        index += headerField.length;
        headerField = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(keyBytes.length).array();
        System.arraycopy(headerField, 0, encodedData, index, headerField.length);
        index += headerField.length;
        headerField = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(paddingSpaceLeft + keyBytes.length + paddingSpaceMid).array();
        System.arraycopy(headerField, 0, encodedData, index, headerField.length);
        index += headerField.length;
        headerField = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(certBytes.length).array();
        System.arraycopy(headerField, 0, encodedData, index, headerField.length);
        byte[] keyData = ek;
        // Masks every byte with the matching ek byte; getSecureStorage applies the same XOR to
        // read it back.
        for (i = 0; i < encodedData.length; i++) {
            encodedData[i] = (byte) (encodedData[i] ^ keyData[i]);
        }
        // Only the field changes here, so the caller must call save to persist it.
        vSecureStorage = new String(Base64Coder.encode(encodedData));
    }
}
