/*
 * Launch tests for what the kiosk shows before any swipe. They cover the saved school texts, the
 * ticking clock, the banner page online and offline, and the alert dialogs that SerialPortActivity
 * raises when the card reader will not open. Preferences and network state are set before
 * Kiosk.launch, because onCreate reads them.
 */
package com.example.m3kaoqin;

import static com.example.m3kaoqin.Kiosk.app;
import static com.example.m3kaoqin.Kiosk.launch;
import static com.example.m3kaoqin.Kiosk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void destroyKiosks() throws InterruptedException {
		Kiosk.destroyAll();
	}

	@Test
	public void startShowsSavedSchoolAndTicksTheClock() throws Exception {
		// No login is saved, so these texts can only come from the stored preferences.
		app().getSharedPreferences("UserInfo", 0).edit().putString("Company_Name", "阳光幼儿园")
				.putString("Aboutus", "关于").putString("Company_Desc", "新闻").commit();
		MainActivity activity = launch();
		assertEquals("阳光幼儿园", ((TextView) activity.findViewById(R.id.school_name)).getText().toString());
		assertEquals("关于", ((TextView) activity.findViewById(R.id.school_about)).getText().toString());
		assertEquals("新闻", ((TextView) activity.findViewById(R.id.school_news_body)).getText().toString());
		TextView riqi = activity.findViewById(R.id.riqi);
		// The clock counts once it matches the yyyy-MM-dd HH:mm:ss form, waiting up to five
		// seconds.
		waitFor(() -> riqi.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), 5);
		assertTrue(shadowOf((WebView) activity.findViewById(R.id.banner)).getLastLoadedUrl()
				.startsWith("http://school-a.example/admin/adv/advplay/"));
	}

	@Test
	public void offlineStartShowsThePopupAndTheBundledPage() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes launch take the offline path: the popup with "网络未连接", the
		// bundled movie.htm in the banner, and the popup hiding itself within eight seconds.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity activity = launch();
		View popup = activity.findViewById(R.id.tanchukuang);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals("网络未连接", ((TextView) activity.findViewById(R.id.tanchukuangTv)).getText().toString());
		assertEquals("file:///android_asset/movie.htm",
				shadowOf((WebView) activity.findViewById(R.id.banner)).getLastLoadedUrl());
		waitFor(() -> popup.getVisibility() == View.GONE, 8);
	}

	/**
	 * Searches every dialog shown so far, not only the latest, and compares each message with the
	 * resource text.
	 */
	private static boolean showedError(int message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && app().getString(message)
					.equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void cardReaderThatCannotBeOpenedShowsWhy() throws Exception {
		// DEVICE is unset, so it reads as empty and gives error_configuration.
		launch();
		assertTrue(showedError(R.string.error_configuration));
		// The path does not exist, so SerialPort skips its permission check and RandomAccessFile
		// fails with an IOException, which gives error_unknown.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("DEVICE", "/no/such/reader").commit();
		launch();
		assertTrue(showedError(R.string.error_unknown));
	}
}
