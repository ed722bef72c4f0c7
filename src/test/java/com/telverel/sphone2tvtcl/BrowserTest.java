/*
 * Checks Browser's Go button under Robolectric: the address typed into the URL field is loaded in
 * the WebView and announced by a toast reading "Loading " plus that address.
 */
package com.telverel.sphone2tvtcl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest
{
	@Test
	public void goLoadsTheTypedAddressAndShowsLoading()
	{
		Browser browser = Robolectric.buildActivity(Browser.class).setup().get();
		((EditText) browser.findViewById(R.id.EditTextUrl)).setText("http://127.0.0.1/x");
		// The asserts follow the click with no wait, so the load and the toast must both happen
		// inside the click handler.
		browser.findViewById(R.id.ButtonGo).performClick();
		WebView wv = browser.findViewById(R.id.myWebView1);
		assertEquals("http://127.0.0.1/x", shadowOf(wv).getLastLoadedUrl());
		assertEquals("Loading http://127.0.0.1/x", ShadowToast.getTextOfLatestToast());
	}
}
