/*
 * Declares four callbacks reporting a verification status, signed or enveloped bytes, and a newly
 * saved PKI.
 */
package nerd.mobileidentity.modules.spi;

public interface SPIAccountHandler {
    public void verificationResult(Integer status);
    public void dataSigned(byte[] pPKCS7Signature, byte[] pNonce);
    public void dataEnvelope(byte[] pPKCS7Signature, byte[] pNonce);
    public void newPKIsaved();
}
