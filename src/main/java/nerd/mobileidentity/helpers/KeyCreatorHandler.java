/*
 * Callbacks for KeyCreator progress steps and the finished key pair, which may be null.
 */
package nerd.mobileidentity.helpers;

import java.security.KeyPair;

public interface KeyCreatorHandler {
	public void keyCreatorProgress(Integer step, String msg);
    
    public void keyCreatorComplete(KeyPair kp);
}
