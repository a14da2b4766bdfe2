/*
 * Starts the app under Robolectric and checks its main screen: the action list holds seven
 * entries, with the sign-PDF string first and the verify-signature string last, and each
 * options-menu item opens its own screen. Each menu click is followed by next on the main
 * activity, so each started screen is taken before the following item starts another.
 */
package nerd.mobileidentity;

import static nerd.mobileidentity.TestSupport.next;
import static nerd.mobileidentity.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import nerd.mobileidentity.accounts.MobileIdentityAccountListActivity;
import nerd.mobileidentity.certificates.LocalCertificateListActivity;
import nerd.mobileidentity.email.EmailAccountListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Test
	public void listsTheSevenActionsAndOpensEachMenuScreen() {
		MobileIdentityActivity main = startApp();
		ListView list = (ListView) main.findViewById(R.id.actionList);
		// The count covers every action the main screen lists, so adding or removing an action
		// changes this number.
		assertEquals(7, list.getCount());
		assertEquals(main.getString(R.string.action_sign_a_pdf), ((MobileIdentityAction) list.getItemAtPosition(0)).getName());
		assertEquals(main.getString(R.string.action_verify_signature), ((MobileIdentityAction) list.getItemAtPosition(6)).getName());

		// Clicks go through the Robolectric shadow of the main activity, so only the menu item ids
		// are exercised here.
		shadowOf(main).clickMenuItem(R.id.menu_accounts);
		next(main, MobileIdentityAccountListActivity.class);
		shadowOf(main).clickMenuItem(R.id.menu_certificates);
		next(main, LocalCertificateListActivity.class);
		shadowOf(main).clickMenuItem(R.id.menu_email_accounts);
		next(main, EmailAccountListActivity.class);
		shadowOf(main).clickMenuItem(R.id.menu_about);
		MobileIdentityAbout about = next(main, MobileIdentityAbout.class);
		// The about screen's version field is compared as its whole text, label included.
		assertEquals("Version: 1.0", TestSupport.text(about, R.id.versionField));
	}
}
