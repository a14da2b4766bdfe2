/*
 * Drives the add-SPI-account screens under Robolectric against an SPIServerStandIn started fresh
 * for each test: manual entry and QR scan, the PIN step, refused input and QR codes, server
 * failures and refusals, and adding an account already stored. The static helpers openAdd, scan,
 * newPin, addByQr and verify are also used by SPIAccountTest, and chain in that order: openAdd
 * reaches the add screen, scan returns a QR as the scanner's result, newPin answers the PIN
 * screen, and next then takes the result screen. Activity results are delivered by hand with
 * answer or receiveResult, each from a screen back to the one that started it.
 */
package nerd.mobileidentity;

import static nerd.mobileidentity.TestSupport.answer;
import static nerd.mobileidentity.TestSupport.click;
import static nerd.mobileidentity.TestSupport.next;
import static nerd.mobileidentity.TestSupport.settle;
import static nerd.mobileidentity.TestSupport.startApp;
import static nerd.mobileidentity.TestSupport.text;
import static nerd.mobileidentity.TestSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.net.InetAddress;
import java.net.ServerSocket;

import nerd.mobileidentity.accounts.MobileIdentityAccount;
import nerd.mobileidentity.accounts.MobileIdentityAccountAddActivity;
import nerd.mobileidentity.accounts.MobileIdentityAccountListActivity;
import nerd.mobileidentity.actions.ActionPinEntryActivity;
import nerd.mobileidentity.modules.spi.SPIModule;
import nerd.mobileidentity.modules.spi.actions.SPIAccountDetailsActivity;
import nerd.mobileidentity.modules.spi.actions.SPIAddAccountActivity;
import nerd.mobileidentity.modules.spi.actions.SPIAddAccountResultActivity;
import nerd.mobileidentity.modules.spi.actions.SPIErrorActivity;
import nerd.mobileidentity.modules.spi.requests.SPIServerRequest;
import nerd.mobileidentity.modules.spi.requests.SPIServerRequestErrors;

import org.apache.xmlrpc.webserver.WebServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import spiserver.SPIServerStandIn;

/** Adding an SPI account against the SPI server's stand-in: manual entry, QR, resets, refusals. */
@RunWith(RobolectricTestRunner.class)
public class SPIAddAccountTest {
	private SPIServerStandIn server;
	private MobileIdentityActivity main;

	@Before
	public void startServer() throws Exception {
		server = new SPIServerStandIn(0);
		// Tests that point the host elsewhere leave the static field changed, so it is reset here
		// before each test.
		SPIServerRequest.vServerHostName = server.getUrl();
		main = startApp();
	}

	@After
	public void stopServer() {
		server.close();
	}

	/** Types the new PIN on the PIN screen the add screen opened (null: ticks "generate"). */
	static void newPin(Activity add, String pin) {
		ActionPinEntryActivity screen = next(add, ActionPinEntryActivity.class);
		// A null PIN ticks pinGenerate instead of typing, leaving the app to choose it; the result
		// screen then shows the PIN chosen.
		if (pin == null)
			((CheckBox) screen.findViewById(R.id.pinGenerate)).setChecked(true);
		else
			type(screen, R.id.pinEdit, pin);
		click(screen, R.id.pinContinueButton);
		// answer passes the PIN screen's result code and intent back to the add screen, which goes
		// on from that result.
		answer(add, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Accounts → "add SPI account". */
	static SPIAddAccountActivity openAdd(MobileIdentityActivity main) {
		shadowOf(main).clickMenuItem(R.id.menu_accounts);
		MobileIdentityAccountListActivity list = next(main, MobileIdentityAccountListActivity.class);
		click(list, R.id.spiAddAccount);
		return next(list, SPIAddAccountActivity.class);
	}

	/** Scan: the scanner app's result handed back. */
	static void scan(SPIAddAccountActivity add, String qr) {
		click(add, R.id.scanButton);
		// The scan button must start the ZXing scan intent; the QR text is then returned in the
		// SCAN_RESULT extra as that app would.
		assertEquals("com.google.zxing.client.android.SCAN", shadowOf(add).getNextStartedActivity().getAction());
		answer(add, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
	}

	/** Scans the QR and gives the new PIN. */
	static SPIAddAccountResultActivity addByQr(MobileIdentityActivity main, String qr, String pin) {
		SPIAddAccountActivity add = openAdd(main);
		scan(add, qr);
		newPin(add, pin);
		// next takes the result screen even when the server refuses; callers expecting an error
		// take the SPI error screen from it.
		return next(add, SPIAddAccountResultActivity.class);
	}

	private void manual(SPIAddAccountActivity add, Object user, Object key, String secret) {
		// User and key are Objects joined to an empty string, so tests can type numbers, empty
		// text or letters alike.
		type(add, R.id.useridEdit, "" + user);
		type(add, R.id.keyidEdit, "" + key);
		type(add, R.id.secretEdit, secret);
		click(add, R.id.manualContinueButton);
	}

	/** The accounts as the accounts list shows them. */
	private ListView accounts() {
		shadowOf(main).clickMenuItem(R.id.menu_accounts);
		return (ListView) next(main, MobileIdentityAccountListActivity.class).findViewById(R.id.accountList);
	}

	@Test
	public void addsAnAccountByManualEntry() throws Exception {
		// issueAccount returns the account as JSON text; its u, k and o values feed the user-id,
		// key-id and secret fields.
		JSONObject qr = new JSONObject(server.issueAccount());
		SPIAddAccountActivity add = openAdd(main);
		click(add, R.id.goManualButton);
		// goManualButton must show the manual-entry layout before the fields are typed.
		assertEquals(View.VISIBLE, add.findViewById(R.id.manualLayoutWrapper).getVisibility());
		manual(add, qr.getInt("u"), qr.getInt("k"), qr.getString("o"));
		newPin(add, "246810");

		SPIAddAccountResultActivity result = next(add, SPIAddAccountResultActivity.class);
		assertEquals(View.GONE, result.findViewById(R.id.failView).getVisibility());
		// The result screen shows the PIN given, and the server now holds a public key for the
		// account.
		assertEquals("246810", text(result, R.id.pinForKey));
		assertTrue(server.getAccount(qr.getInt("u"), qr.getInt("k")).publicKey() != null);
		ListView accounts = accounts();
		assertEquals(1, accounts.getCount());
		// The list subtitle must contain the user id framed by ': ' and '<BR/>'.
		assertTrue(((MobileIdentityAccount) accounts.getItemAtPosition(0)).getListSub().contains(": " + qr.getInt("u") + "<BR/>"));
	}

	@Test
	public void addsAnAccountByQrFromTheModulePickerWithAGeneratedPin() {
		shadowOf(main).clickMenuItem(R.id.menu_accounts);
		MobileIdentityAccountListActivity list = next(main, MobileIdentityAccountListActivity.class);
		shadowOf(list).clickMenuItem(R.id.menu_new_account);
		MobileIdentityAccountAddActivity picker = next(list, MobileIdentityAccountAddActivity.class);
		ListView modules = (ListView) picker.findViewById(R.id.actionList);
		// The SPIModule entry is picked by type rather than position, so the picker's order
		// doesn't matter.
		for (int i = 0; i < modules.getCount(); i++)
			if (modules.getItemAtPosition(i) instanceof SPIModule)
				modules.performItemClick(null, i, i);
		SPIAddAccountActivity add = next(picker, SPIAddAccountActivity.class);
		scan(add, server.issueAccount());
		newPin(add, null);

		SPIAddAccountResultActivity result = next(add, SPIAddAccountResultActivity.class);
		String pin = text(result, R.id.pinForKey);
		// A generated PIN must be six digits without a leading zero, and it must then verify
		// against the new account.
		assertTrue(pin, pin.matches("[1-9][0-9]{5}"));
		click(result, R.id.laterButton);
		SPIAccountDetailsActivity details = next(result, SPIAccountDetailsActivity.class);
		assertEquals(main.getString(R.string.account_and_pin_valid), verify(details, pin));
	}

	@Test
	public void manualEntryRefusesEachBadValueWithItsToast() throws Exception {
		JSONObject qr = new JSONObject(server.issueAccount());
		String secret = qr.getString("o");
		SPIAddAccountActivity add = openAdd(main);
		click(add, R.id.goManualButton);
		// Each row holds user id, key id, secret and the toast expected; the first three vary the
		// secret, the next three the user id, the last three the key id.
		Object[][] cases = {
				{ 1001, 1, secret.substring(1), R.string.please_enter_valid_secret },
				{ 1001, 1, "AAAAAAAAAAAAAAAAAAAAAAAA", R.string.please_enter_valid_secret }, // 18 bytes
				{ 1001, 1, "!!!!!!!!!!!!!!!!!!!!!!!!", R.string.please_enter_valid_secret },
				{ "", 1, secret, R.string.please_enter_valid_user_id },
				{ 0, 1, secret, R.string.please_enter_valid_user_id },
				{ "x", 1, secret, R.string.please_enter_valid_user_id },
				{ 1001, "", secret, R.string.please_enter_valid_key_id },
				{ 1001, -1, secret, R.string.please_enter_valid_key_id },
				{ 1001, "99999999999", secret, R.string.please_enter_valid_key_id } };
		for (Object[] c : cases) {
			manual(add, c[0], c[1], (String) c[2]);
			assertEquals(add.getString((Integer) c[3]), ShadowToast.getTextOfLatestToast());
			// The same add screen is reused, so every bad entry must leave it open with no screen
			// started.
			assertNull(shadowOf(add).peekNextStartedActivity());
		}
	}

	@Test
	public void aBadQrCodeIsRefused() throws Exception {
		SPIAddAccountActivity add = openAdd(main);
		JSONObject noSecret = new JSONObject(server.issueAccount());
		noSecret.remove("o");
		// A truncated JSON text and a QR without its o value both get the invalid-QR toast and
		// start nothing.
		for (String qr : new String[] { "{\"u\":1001,\"k\":", noSecret.toString() }) {
			scan(add, qr);
			assertEquals(add.getString(R.string.err_invalid_qr), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(add).peekNextStartedActivity());
		}
	}

	@Test
	public void aQrThatIsNoJsonObjectIsRefused() {
		SPIAddAccountActivity add = openAdd(main);
		// A URL and a bare number are not JSON objects and get the same toast.
		for (String qr : new String[] { "http://example.org/", "12345" }) {
			scan(add, qr);
			assertEquals(add.getString(R.string.err_invalid_qr), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(add).peekNextStartedActivity());
		}
	}

	@Test
	public void aServerThatIsDownEndsOnTheSpiErrorScreenWithItsMessage() throws Exception {
		// A loopback socket on port 0 takes a free port; closing it before the flow leaves nothing
		// listening there, so the connection fails.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			SPIServerRequest.vServerHostName = "http://127.0.0.1:" + free.getLocalPort() + "/";
		}
		// The flow still reaches the result screen, from which next takes the SPI error screen.
		SPIErrorActivity error = next(addByQr(main, server.issueAccount(), "112233"), SPIErrorActivity.class);
		assertEquals(main.getString(R.string.err_spi_request_xmlrpc_connection_failed), text(error, R.id.errorMessage));
	}

	@Test
	public void aReplyWithoutASessionOrThatIsNoJsonObjectEndsOnTheSpiErrorScreen() throws Exception {
		// Replies and messages pair by index: a JSON object without a session, then a JSON array.
		String[] replies = { "{\"status\":0}", "[0]" };
		int[] messages = { R.string.err_spi_request_session_missing, R.string.err_spi_request_message_parse_error };
		for (int i = 0; i < 2; i++) {
			String reply = replies[i];
			WebServer web = new WebServer(0, InetAddress.getLoopbackAddress());
			// The handler mapping returns, for any method name, a handler answering with the fixed
			// reply.
			web.getXmlRpcServer().setHandlerMapping(name -> request -> reply);
			web.start();
			try {
				SPIServerRequest.vServerHostName = "http://127.0.0.1:" + web.getPort() + "/";
				SPIErrorActivity error = next(addByQr(main, server.issueAccount(), "112233"), SPIErrorActivity.class);
				assertEquals(main.getString(messages[i]), text(error, R.id.errorMessage));
			} finally {
				// Shutting down in finally frees the port even when an assertion fails.
				web.shutdown();
			}
		}
	}

	@Test
	public void aSessionDataIvCodeShowsItsOwnMessage() {
		// The error code is passed negated to showErrorResult, and the error screen must show the
		// iv-to-JSON message.
		new SPIServerRequestErrors(main).showErrorResult(main, -SPIServerRequestErrors.SESSION_DATA_IV_TO_JSON_FAILED);
		assertEquals(main.getString(R.string.err_spi_request_session_data_iv_to_json_failed),
				text(next(main, SPIErrorActivity.class), R.id.errorMessage));
	}

	@Test
	public void addingAgainAfterACancelReachesTheServer() {
		String qr = server.issueAccount();
		SPIAddAccountActivity add = openAdd(main);
		scan(add, qr);
		ActionPinEntryActivity pin = next(add, ActionPinEntryActivity.class);
		type(pin, R.id.pinEdit, "112233");
		click(pin, R.id.pinContinueButton);
		// The PIN screen's result is delivered on its request intent so the add screen opens its
		// dialog; cancelling that dialog must start nothing.
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, shadowOf(pin).getResultCode(),
				shadowOf(pin).getResultIntent());
		ShadowDialog.getLatestDialog().findViewById(R.id.actionCancelButton).performClick();
		settle();
		assertNull(shadowOf(add).peekNextStartedActivity());
		// Scanning the same QR again must still reach the server and succeed, shown by the hidden
		// failView.
		scan(add, qr);
		newPin(add, "112233");
		assertEquals(View.GONE, next(add, SPIAddAccountResultActivity.class).findViewById(R.id.failView).getVisibility());
	}

	@Test
	public void aRefusedInitializeEndsOnTheSpiErrorScreen() throws Exception {
		JSONObject issued = new JSONObject(server.issueAccount());
		// Each copy of the issued JSON changes one value: the user id in one, the secret in the
		// other.
		String unknownUser = new JSONObject(issued.toString()).put("u", 4242).toString();
		String wrongSecret = new JSONObject(issued.toString()).put("o", "AAAAAAAAAAAAAAAAAAAAAA==").toString();
		// Codes, messages and QR texts pair by index.
		int[] codes = { 607, 605 };
		int[] messages = { R.string.err_spi_response_init_invalid_user, R.string.err_spi_response_init_otp };
		String[] qrs = { unknownUser, wrongSecret };
		for (int i = 0; i < 2; i++) {
			SPIAddAccountResultActivity result = addByQr(main, qrs[i], "112233");
			SPIErrorActivity error = next(result, SPIErrorActivity.class);
			assertEquals("spi.request.response." + codes[i], text(error, R.id.errorCode));
			assertEquals(main.getString(messages[i]), text(error, R.id.errorMessage));
			// The result screen finishes once the error screen opens.
			assertTrue(result.isFinishing());
		}
		// After both refusals no account is stored and the server holds no public key for the
		// issued account.
		assertEquals(0, accounts().getCount());
		assertNull(server.getAccount(issued.getInt("u"), issued.getInt("k")).publicKey());
	}

	/** Verify on the details screen with the PIN: the toast it ends with. */
	static String verify(SPIAccountDetailsActivity details, String pin) {
		// verify clicks the verify button, answers the PIN prompt and returns the latest toast,
		// which is the valid or invalid message.
		click(details, R.id.verifyButton);
		TestSupport.enterPin(pin);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Scans the QR of an account already here and answers the reset question. */
	private SPIAddAccountResultActivity readd(String qr, int button, String pin) {
		SPIAddAccountActivity add = openAdd(main);
		scan(add, qr);
		// A QR for an account already stored raises an alert; the button chosen picks the kind of
		// reset, and settle lets it act before the PIN screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
		newPin(add, pin);
		return next(add, SPIAddAccountResultActivity.class);
	}

	private int onlyAccountId() {
		ListView accounts = accounts();
		// Exactly one account must be listed; its ID tells whether a re-add kept or replaced the
		// record.
		assertEquals(1, accounts.getCount());
		return ((MobileIdentityAccount) accounts.getItemAtPosition(0)).getID();
	}

	@Test
	public void addingTheSameAccountAgainOffersPinResetOrDeviceReset() throws Exception {
		JSONObject qr = new JSONObject(server.issueAccount());
		int u = qr.getInt("u"), k = qr.getInt("k");
		addByQr(main, qr.toString(), "111111");
		// The encryption key from the first add is kept to compare after the re-adds.
		byte[] encryptionKey = server.getAccount(u, k).encryptionKey();
		int id = onlyAccountId();

		// PIN reset keeps the record with a new key, secret and PIN
		SPIAddAccountResultActivity result = readd(server.reissueAccount(u, k, -1), AlertDialog.BUTTON_POSITIVE, "222222");
		assertEquals(main.getString(R.string.account_updated), text(result, R.id.successLabel));
		assertEquals(View.GONE, result.findViewById(R.id.importButton).getVisibility());
		assertEquals(id, onlyAccountId());
		click(result, R.id.laterButton);
		SPIAccountDetailsActivity details = next(result, SPIAccountDetailsActivity.class);
		// After the PIN reset only the new PIN verifies.
		assertEquals(main.getString(R.string.account_and_pin_invalid), verify(details, "111111"));
		assertEquals(main.getString(R.string.account_and_pin_valid), verify(details, "222222"));

		// device reset replaces the record
		result = readd(server.reissueAccount(u, k, -1), AlertDialog.BUTTON_NEGATIVE, "333333");
		assertEquals(View.VISIBLE, result.findViewById(R.id.importButton).getVisibility());
		// The old id is read first as the assert's first argument, then the new id is stored in id
		// for the check after the next re-add.
		assertNotEquals(id, id = onlyAccountId());

		// a QR that names the reset asks nothing
		result = addByQr(main, server.reissueAccount(u, k, 0), "444444");
		assertEquals(main.getString(R.string.account_updated), text(result, R.id.successLabel));
		assertEquals(id, onlyAccountId());
		assertArrayEquals(encryptionKey, server.getAccount(u, k).encryptionKey());
	}
}
