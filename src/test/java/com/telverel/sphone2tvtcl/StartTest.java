/*
 * Walks the app's start path against the Receiver: DeviceScan finds it at the loopback address
 * saved in preferences, Login is opened from the intent its item click starts, a code is typed and
 * the Function screen follows. Each test checks which Function buttons the Receiver's model leaves
 * visible and enabled. One test then covers a wrong code, the settings menu and logging out by
 * Back; the other a dropped command connection that finishes the screens and shows the
 * disconnection message. Session.receiver is set directly, so Session.end stops it after each
 * test.
 */
package com.telverel.sphone2tvtcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.telverel.receiver.Receiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private DeviceScan scan;
	private Login login;

	@Before
	public void setUp()
	{
		RuntimeEnvironment.getApplication().getSharedPreferences(Global.PREF_NAME, 0).edit()
				.putString("scanaddress", "127.0.0.1").commit();
	}

	@After
	public void tearDown()
	{
		Session.end();
	}

	/** Starts the stand-in, scans, taps the receiver and opens Login from the started intent. */
	private void openLogin(String model, String code) throws Exception
	{
		Receiver.Options opt = new Receiver.Options();
		opt.model = model;
		opt.loginCode = code;
		// Set on Session directly so Session.saw and Session.end work, though login is done by the
		// Login activity rather than Session.login.
		Session.receiver = Receiver.start(opt);
		scan = Robolectric.buildActivity(DeviceScan.class).setup().get();
		Session.waitFor(() -> scan.getListAdapter().getCount() == 1, 5000);
		assertEquals("Receiver WPS", scan.getListAdapter().getItem(0));
		scan.getListView().performItemClick(null, 0, 0);
		Intent next = shadowOf(scan).getNextStartedActivity();
		assertEquals("127.0.0.1", next.getStringExtra(Login.EXTRA_ADDRESS));
		login = Robolectric.buildActivity(Login.class, next).setup().get();
	}

	/** Types the code, presses the button, and waits until the login thread has answered. */
	private void press(String code) throws Exception
	{
		((EditText) login.findViewById(R.id.EditTextCode)).setText(code);
		login.findViewById(R.id.ButtonLogin).performClick();
		Session.waitFor(() -> Session.saw("login "), 5000);
		// Clearing the lines makes later checks see only what comes after this press.
		Session.receiver.lines().clear();
	}

	private Function function() throws Exception
	{
		// An array lets the lambda store the started intent; a plain local would have to be
		// effectively final.
		Intent[] next = new Intent[1];
		Session.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null, 5000);
		assertEquals(Function.class.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(Function.class, next[0]).setup().get();
	}

	private static int state(Activity a, int id)
	{
		View v = a.findViewById(id);
		// 1 for visible and enabled, 0 for visible and disabled, -1 for any other visibility.
		return v.getVisibility() == View.VISIBLE ? (v.isEnabled() ? 1 : 0) : -1;
	}

	@Test
	public void scanLoginFunctionSettingsAndBackLogsOut() throws Exception
	{
		openLogin("0000000010000001", "1234");
		assertEquals(View.VISIBLE, login.findViewById(R.id.EditTextCode).getVisibility());

		press("0000");
		// "0000" differs from the Receiver's "1234", and the dialog quotes -6528110.
		Session.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("The receiver refused the login code (-6528110)"));

		press("1234");
		Function f = function();
		assertEquals(1, state(f, R.id.ImageButtonPhoto));
		assertEquals(1, state(f, R.id.ImageButtonMediaSender));
		assertEquals(1, state(f, R.id.ImageButtonPtG));

		// Menu item 0 opens EngineerPreferences.
		shadowOf(f).clickMenuItem(0);
		Intent settings = shadowOf(f).getNextStartedActivity();
		assertEquals(EngineerPreferences.class.getName(), settings.getComponent().getClassName());

		// Back on Function logs out, which the Receiver logs as "logout", and finishes the
		// activity.
		f.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(Session.saw("logout"));
		assertTrue(f.isFinishing());
	}

	@Test
	public void droppedConnectionFinishesScreensAndTellsDeviceScan() throws Exception
	{
		openLogin("0000000000000000", "");
		assertEquals(View.GONE, login.findViewById(R.id.EditTextCode).getVisibility());
		press("");
		Function f = function();
		assertEquals(1, state(f, R.id.ImageButtonPhoto));
		assertEquals(0, state(f, R.id.ImageButtonMediaSender));
		assertEquals(-1, state(f, R.id.ImageButtonPtG));

		// Dropping the command link from the Receiver side must finish both Function and Login and
		// show the disconnection text.
		Session.receiver.dropCommand();
		Session.waitFor(() -> f.isFinishing() && login.isFinishing()
				&& ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		assertEquals(scan.getString(R.string.STR_IDX_Connect_Disconnection),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
