/*
 * Generates an RSA key pair off the UI thread. Pass the key length to execute. onPreExecute
 * reports step 0. The background step uses KeyPairGenerator with the given provider, "BC" by
 * default. onPostExecute reports step 1 and then passes the pair to the handler. The pair is null
 * if the algorithm or provider is not available.
 */
package nerd.mobileidentity.helpers;

import android.os.AsyncTask;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class KeyCreator extends AsyncTask<Integer, Void, KeyPair> {
	public static Integer progressSteps = 1;

	KeyCreatorHandler cHandler = null;
	String vSignProvider = "BC";

	public KeyCreator(KeyCreatorHandler handler) {
		this.cHandler = handler;
	}

	public KeyCreator(KeyCreatorHandler handler, String provider) {
		this(handler);
		vSignProvider = provider;
	}

	@Override
	protected KeyPair doInBackground(Integer... keyLength) {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", vSignProvider);
			// Only the first argument is used, so execute(2048) makes a 2048-bit key.
			kpg.initialize(keyLength[0]);
			return kpg.genKeyPair();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		if (cHandler != null) {
			cHandler.keyCreatorProgress(0, "generating a new keypair...");
		}
	}

	@Override
    protected void onPostExecute(KeyPair kp) {
		if (cHandler != null) {
			cHandler.keyCreatorProgress(1, "new keys ready.");
		}
		if (cHandler != null) {
			cHandler.keyCreatorComplete(kp);
		}
    }
}
