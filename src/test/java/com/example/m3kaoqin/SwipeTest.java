/*
 * Drives card swipes by creating a named pipe with mkfifo, pointing DEVICE at it before launch and
 * writing card numbers ending in CRLF into it. The kiosk's SerialPort reads these as card-reader
 * input. The network is switched off after launch, so each swipe's notup row and photo stay for
 * inspection. ShadowMediaPlayer hands the created player to the test for playback checks. Further
 * tests cover the panels, camera focus and the tip popup choice.
 */
package com.example.m3kaoqin;

import static com.example.m3kaoqin.Kiosk.app;
import static com.example.m3kaoqin.Kiosk.launch;
import static com.example.m3kaoqin.Kiosk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Swipes through the card reader (a FIFO) and the screen's own controls, offline so that records stay stored. */
@RunWith(RobolectricTestRunner.class)
public class SwipeTest {

	@After
	public void destroyKiosks() throws InterruptedException {
		Kiosk.destroyAll();
	}

	private File reader;
	private MediaPlayer player;
	private MainActivity activity;

	@Before
	public void launchOnAFifo() throws Exception {
		reader = new File(Files.createTempDirectory("reader").toFile(), "ttyS1");
		// mkfifo must exit with 0, so these tests need the system's mkfifo command.
		assertEquals(0, new ProcessBuilder("mkfifo", reader.getPath()).start().waitFor());
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("DEVICE", reader.getPath()).commit();
		// Every source reports 60000 ms, so playback is still running when isPlaying is checked.
		// The listener keeps the most recently created player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		activity = launch();
		// Applied after launch, so only work after startup sees no network.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void swipe(String card) throws Exception {
		// Each swipe opens, writes and closes the pipe. The open does not block because the kiosk
		// already holds the pipe open for reading and writing.
		try (FileOutputStream out = new FileOutputStream(reader)) {
			out.write((card + "\r\n").getBytes());
		}
	}

	/** Waits for the stored notup row and returns its icNumber, memberUid, Usertype and photo. */
	private String[] storedRecord() throws Exception {
		// Waits up to five seconds for exactly one row. Its photo must exist directly under
		// SignInPhoto on the SD path.
		waitFor(() -> DatabaseUtils.queryNumEntries(MainActivity.dbh.getReadableDatabase(), "notup") == 1, 5);
		Cursor cs = MainActivity.dbh.getReadableDatabase().rawQuery(
				"select icNumber, memberUid, Usertype, picData from notup", null);
		cs.moveToFirst();
		String[] row = { cs.getString(0), cs.getString(1), cs.getString(2), cs.getString(3) };
		cs.close();
		assertTrue(new File(row[3]).exists());
		assertEquals(new File(SDcard.getSDPath(), "SignInPhoto").getPath(), new File(row[3]).getParent());
		return row;
	}

	private void panelClears() throws Exception {
		View panel = activity.findViewById(R.id.stufri);
		waitFor(() -> panel.getVisibility() == View.VISIBLE, 5);
		// The panel must first appear and then hide with kh cleared. Checking only the hidden
		// state could pass before the swipe showed anything.
		waitFor(() -> panel.getVisibility() == View.INVISIBLE && text(R.id.kh).isEmpty(), 5);
	}

	@Test
	public void knownCardShowsTheUserPlaysTakesAPhotoAndStoresTheRecord() throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("Name", "李小明");
		cv.put("Card", "3000000001");
		cv.put("Class", "大一班");
		cv.put("Uid", 301);
		cv.put("Usertype", 2);
		MainActivity.dbh.getWritableDatabase().insert("user", null, cv);
		swipe("3000000001");
		waitFor(() -> "李小明".equals(text(R.id.xm)), 5);
		assertEquals("3000000001", text(R.id.kh));
		assertEquals("大一班", text(R.id.bj));
		assertTrue(player.isPlaying());
		String[] row = storedRecord();
		// The stored memberUid is the user's Uid, 301, and Usertype is 2.
		assertEquals("3000000001 301 2", row[0] + " " + row[1] + " " + row[2]);
		panelClears();
	}

	@Test
	public void unreadableOrUnknownCardShowsTheCardPanelOnly() throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("Name", "李小明");
		cv.put("Card", "2000001");
		MainActivity.dbh.getWritableDatabase().insert("user", null, cv);
		// "0A1B2C" must leave kh empty. Nothing signals that the line was dropped, so the test
		// waits a second and idles the looper before checking.
		swipe("0A1B2C");
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(R.id.kh));
		// "200000" is a prefix of the stored "2000001" yet matches no user: the card is shown, the
		// name stays empty and nothing is stored.
		swipe("200000");
		waitFor(() -> "200000".equals(text(R.id.kh)), 5);
		assertEquals("", text(R.id.xm));
		panelClears();
		assertEquals(0, DatabaseUtils.queryNumEntries(MainActivity.dbh.getReadableDatabase(), "notup"));
	}

	@Test
	public void testSwipeStoresARecordForTheTestCard() throws Exception {
		// cssk acts at once: "tester" is shown straight after the click, and the row is stored
		// with card 7468354 and memberUid 733.
		activity.findViewById(R.id.cssk).performClick();
		assertEquals("tester", text(R.id.xm));
		assertTrue(player.isPlaying());
		String[] row = storedRecord();
		assertEquals("7468354 733", row[0] + " " + row[1]);
		panelClears();
	}

	@Test
	public void panelsToggle() {
		// menut toggles llrl; slide shows webbed and cloes_web hides it again.
		View menu = activity.findViewById(R.id.llrl);
		activity.findViewById(R.id.menut).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		activity.findViewById(R.id.menut).performClick();
		assertEquals(View.INVISIBLE, menu.getVisibility());
		View web = activity.findViewById(R.id.webbed);
		activity.findViewById(R.id.slide).performClick();
		assertEquals(View.VISIBLE, web.getVisibility());
		activity.findViewById(R.id.cloes_web).performClick();
		assertEquals(View.INVISIBLE, web.getVisibility());
	}

	@Test
	public void touchFocusesTheCameraAndSetsTheFlashToAuto() throws Exception {
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		Camera.Parameters parameters = camera.getParameters();
		// Flash is set to OFF first, so AUTO afterwards can only come from the autofocus callback.
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.getParameters().getFlashMode());
	}

	@Test
	public void tipPopupChoiceStoresOnoff() throws Exception {
		// With onoff preset to 2, choosing item 2 ("关闭") must store 0, so the stored value is not
		// the list position.
		app().getSharedPreferences("issetValueXml", 0).edit().putInt("onoff", 2).commit();
		activity.showTipPopup();
		ListView list = ReflectionHelpers.getField(activity, "listView");
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("关闭", list.getAdapter().getItem(2));
		list.performItemClick(null, 2, 2);
		assertEquals(0, app().getSharedPreferences("issetValueXml", 0).getInt("onoff", -1));
	}
}
