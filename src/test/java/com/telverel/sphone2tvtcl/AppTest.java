/*
 * Robolectric tests of the app: the device-list icon per name, the scan screen turning Wi-Fi on,
 * the benchmark's figures, and the result MessageBox leaves for each button.
 */
package com.telverel.sphone2tvtcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telverel.util.Benchmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	@Test
	public void deviceListPicksTheIconOfTheFirstWordFound()
	{
		// Each name expects the icon at the same index. The first name holds two listed words and
		// expects the earlier one's icon. The lowercase last entry expects the generic receiver
		// icon, so the match asserted is case-sensitive.
		String[] names = { "TV MobiShow WPS", "TV wePresent", "TV wivia", "TV McTiVia", "TV PCtoTV", "TV WPS",
				"TV TCL", "WPS box", "TV mobishow" };
		int[] icons = { R.drawable.ico_mobishow, R.drawable.ico_wepresent, R.drawable.ico_wivia,
				R.drawable.ico_mactivia, R.drawable.ico_pctotv, R.drawable.ico_wps, R.drawable.ico_receiver,
				R.drawable.ico_wps, R.drawable.ico_receiver };
		Context ctx = RuntimeEnvironment.getApplication();
		DeviceListAdapter adapter = new DeviceListAdapter(ctx, Arrays.asList(names));
		for (int i = 0; i < names.length; i++)
		{
			ImageView icon = adapter.getView(i, null, new FrameLayout(ctx)).findViewById(R.id.icon);
			// The name is the failure message; icons are compared by the resource id Robolectric
			// records when a bitmap is decoded from a resource.
			assertEquals(names[i], icons[i],
					shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());
		}
	}

	@Test
	public void wiFiScanTurnsWiFiOn()
	{
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts off, so the assert shows that the activity's setup turned it on.
		wifi.setWifiEnabled(false);
		Robolectric.buildActivity(WiFiScan.class).setup();
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void benchmarkGivesMinMaxAndAverageFps()
	{
		Benchmark b = new Benchmark();
		b.setInit();
		b.setStartTime(1000);
		for (long ms : new long[] { 20, 40, 50 })
			b.setValue(ms);
		b.setEndTime(1110);
		assertEquals(20f, b.getMin(), 0.01f);
		assertEquals(50f, b.getMax(), 0.01f);
		// 27.27 is 3 × 1000 / 110, the three values over the 110 ms duration, not their mean of
		// about 36.67.
		assertEquals(27.27f, b.getAvg(), 0.01f);
		assertEquals(110, b.getDuration());
	}

	@Test
	public void messageBoxGivesOneForOkAndZeroForCancel()
	{
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE };
		for (int i = 0; i < 2; i++)
		{
			Global.MessageBox(a, "Title", "Message", 0, true, true);
			// Runs the work queued on the main looper so the dialog exists before
			// getLatestAlertDialog; the second idle lets the click's handler set the result.
			shadowOf(Looper.getMainLooper()).idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// OK (positive) must leave 1, Cancel (negative) 0.
			assertEquals(1 - i, Global.nMessageBoxRet);
		}
	}
}
