/*
 * Activity base class that implements all four SPIAccountHandler callbacks as empty methods, so a
 * subclass overrides only the callbacks it needs.
 */
package nerd.mobileidentity.modules.spi;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public abstract class SPIAccountHandlerActivity extends SherlockFragmentActivity implements SPIAccountHandler {

    public void verificationResult(Integer pStatus) {}
    public void dataSigned(byte[] pPKCS7Signature, byte[] pNonce) {}
    public void dataEnvelope(byte[] pEnvelope, byte[] pIv) {}
    public void newPKIsaved() {}

}
