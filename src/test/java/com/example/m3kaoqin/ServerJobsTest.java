/*
 * Robolectric tests that launch the kiosk with Kiosk.launch and drive its server work: login,
 * roster sync, the roster list, photo-record upload, server switching and update download. Each
 * test waits on toasts, dialogs or started activities through Kiosk.waitFor, which keeps advancing
 * the main looper so results from background threads are delivered. They then check the "UserInfo"
 * preferences and the user and notup tables behind MainActivity.dbh. The expected names, texts and
 * counts are what the server under stubs/ answers for each account.
 */
package com.example.m3kaoqin;

import static com.example.m3kaoqin.Kiosk.app;
import static com.example.m3kaoqin.Kiosk.launch;
import static com.example.m3kaoqin.Kiosk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs that talk to the stand-in server in stubs/, which mvn test starts. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	@After
	public void destroyKiosks() throws InterruptedException {
		Kiosk.destroyAll();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("UserInfo", 0);
	}

	/**
	 * Row count of the user table, used to tell whether a sync replaced the roster.
	 */
	private static long users() {
		return DatabaseUtils.queryNumEntries(MainActivity.dbh.getReadableDatabase(), "user");
	}

	/**
	 * Clicking cl opens the login dialog, which is read back as the latest alert dialog before its
	 * fields are filled and OK is pressed.
	 */
	private static void loginByDialog(MainActivity activity, String name, String password) {
		activity.findViewById(R.id.cl).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.txt_username)).setText(name);
		((EditText) dialog.findViewById(R.id.txt_password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void savedLoginLogsInAtStartShowsTheSchoolAndSyncs() throws Exception {
		// With credentials already saved, launch logs in without the dialog. The "同步完成" toast
		// comes only after login, the school texts and the roster sync have all run.
		prefs().edit().putString("UserName", "schoola").putString("Password", "123456").commit();
		MainActivity activity = launch();
		TextView name = activity.findViewById(R.id.school_name);
		waitFor(() -> ShadowToast.showedToast("同步完成"), 10);
		assertTrue(ShadowToast.showedToast("登录成功"));
		assertEquals("阳光幼儿园", name.getText().toString());
		assertEquals("阳光幼儿园创办于2001年。", ((TextView) activity.findViewById(R.id.school_about)).getText().toString());
		assertEquals("明天开放日，欢迎家长参观。", ((TextView) activity.findViewById(R.id.school_news_body)).getText().toString());
		assertEquals("阳光幼儿园", prefs().getString("Company_Name", null));
		// schoola's roster holds three people, so any extra row would mean the sync appended.
		assertEquals(3, users());
	}

	@Test
	public void refusedLoginToastsTheStatusAndClearsTheSavedLogin() throws Exception {
		// A wrong password must toast the server's status and remove both saved keys.
		prefs().edit().putString("UserName", "schoola").putString("Password", "wrong").commit();
		launch();
		waitFor(() -> ShadowToast.showedToast("用户名或密码错误"), 10);
		assertNull(prefs().getString("UserName", null));
		assertNull(prefs().getString("Password", null));
	}

	@Test
	public void syncReplacesTheRosterAndNeedsALogin() throws Exception {
		MainActivity activity = launch();
		// Without a saved login, launch toasts "请先登录".
		assertTrue(ShadowToast.showedToast("请先登录"));
		// This stale row is absent from the expected rows below, which shows that a successful
		// sync clears the table rather than merging.
		ContentValues stale = new ContentValues();
		stale.put("Name", "旧名单");
		stale.put("Card", "9");
		MainActivity.dbh.getWritableDatabase().insert("user", null, stale);
		// Sync sends the saved Member_Uid: 101 returns the roster, while 999 further on makes the
		// sync fail.
		prefs().edit().putString("Member_Uid", "101").commit();
		activity.findViewById(R.id.tb).performClick();
		waitFor(() -> ShadowToast.showedToast("同步完成"), 10);
		// Ordering by Usertype then Card makes the order fixed: the type-1 teacher first, then the
		// two type-2 children.
		Cursor cs = MainActivity.dbh.getReadableDatabase().rawQuery(
				"select Name, Usertype from user order by Usertype, Card", null);
		StringBuilder rows = new StringBuilder();
		while (cs.moveToNext()) {
			rows.append(cs.getString(0)).append(cs.getInt(1)).append(' ');
		}
		cs.close();
		assertEquals("王老师1 李小明2 张小红2 ", rows.toString());

		prefs().edit().putString("Member_Uid", "999").commit();
		activity.findViewById(R.id.tb).performClick();
		waitFor(() -> ShadowToast.showedToast("同步失败"), 10);
		// The failed sync must leave the three rows from the last good sync untouched.
		assertEquals(3, users());
	}

	@Test
	public void rosterListShowsEachUserAndTheCount() throws Exception {
		MainActivity activity = launch();
		// Inserts one row of each type: the list must label type 1 "老师" and type 2 "小朋友".
		for (int type = 1; type <= 2; type++) {
			ContentValues cv = new ContentValues();
			cv.put("Name", "名" + type);
			cv.put("Card", "100" + type);
			cv.put("Class", "大一班");
			cv.put("Usertype", type);
			MainActivity.dbh.getWritableDatabase().insert("user", null, cv);
		}
		activity.findViewById(R.id.sj).performClick();
		// The click only records the intent, so the test builds ListActivity from it to inspect
		// it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
		ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
		assertEquals("总人数:2", ((TextView) list.findViewById(R.id.rs)).getText().toString());
		ListView lv = list.findViewById(R.id.lv);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("名1", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("1001", ((TextView) row.findViewById(R.id.card)).getText().toString());
		assertEquals("大一班", ((TextView) row.findViewById(R.id.className)).getText().toString());
		assertEquals("老师", ((TextView) row.findViewById(R.id.type)).getText().toString());
		row = lv.getAdapter().getView(1, null, lv);
		assertEquals("小朋友", ((TextView) row.findViewById(R.id.type)).getText().toString());
		list.findViewById(R.id.goback).performClick();
		assertTrue(list.isFinishing());
	}

	/**
	 * Writes an 8x8 JPEG into SignInPhoto and inserts a notup row pointing at it. The launched
	 * kiosk's upload thread picks the row up without any click.
	 */
	private static File storeRecord(String icNumber, String memberUid, int type) throws Exception {
		File photo = new File(SDcard.isExist(SDcard.getSDPath() + "/SignInPhoto/"), icNumber + ".jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 10, out);
		}
		ContentValues cv = new ContentValues();
		cv.put("icNumber", icNumber);
		cv.put("icDateTime", "2026-12-12 08:00:00");
		cv.put("memberUid", memberUid);
		cv.put("picData", photo.getPath());
		cv.put("Usertype", type);
		MainActivity.dbh.getWritableDatabase().insert("notup", null, cv);
		return photo;
	}

	@Test
	public void uploadPostsEachRecordWithItsOwnTypeAndDeletesIt() throws Exception {
		launch();
		// nanoTime makes the card unique, so the toast and the records.jsonl line can only match
		// this run's upload.
		String card = "u" + System.nanoTime();
		File photo = storeRecord(card, "201", 1);
		waitFor(() -> ShadowToast.showedToast("上传完成 id:" + card + ", UID:201"), 10);
		assertFalse(photo.exists());
		assertEquals(0, DatabaseUtils.queryNumEntries(MainActivity.dbh.getReadableDatabase(), "notup"));
		// The server appends one line per accepted record; the expected fragment shows that the
		// Usertype column is sent as "type".
		String records = new String(Files.readAllBytes(Paths.get("stubs/uploads/records.jsonl")), StandardCharsets.UTF_8);
		assertTrue(records.contains("\"icNumber\": \"" + card + "\", \"icDateTime\": \"2026-12-12 08:00:00\", "
				+ "\"memberUid\": \"201\", \"type\": \"1\""));

		// An empty icNumber is refused by the server. The kiosk still toasts "上传完成 id:, UID:202"
		// but keeps both the photo and the row, which leaves one notup row.
		File refused = storeRecord("", "202", 2);
		waitFor(() -> ShadowToast.showedToast("上传完成 id:, UID:202"), 10);
		assertTrue(refused.exists());
		assertEquals(1, DatabaseUtils.queryNumEntries(MainActivity.dbh.getReadableDatabase(), "notup"));
	}

	@Test
	public void uploadGoesOnAfterAFailedAnswerAndANetworkDropMidUpload() throws Exception {
		// Port 0 picks a free port, and pointing url at it lets the test answer in the server's
		// place. The 10-second accept timeout fails the test instead of hanging if the kiosk never
		// connects.
		try (ServerSocket down = new ServerSocket(0)) {
			down.setSoTimeout(10000);
			prefs().edit().putString("url", "school-a.example:" + down.getLocalPort()).commit();
			MainActivity activity = launch();
			String card = "d" + System.nanoTime();
			storeRecord(card, "201", 1);
			try (Socket answered = down.accept()) {
				// A 503 answer must give "刷卡失败" while the record stays stored.
				answered.getOutputStream().write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes());
				waitFor(() -> ShadowToast.showedToast("刷卡失败"), 10);
			}
			ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo online = cm.getActiveNetworkInfo();
			// The second connection is accepted but never answered. The network is reported as
			// gone, and three seconds later the socket closes, dropping the upload midway.
			try (Socket dropped = down.accept()) {
				shadowOf(cm).setActiveNetworkInfo(null);
				Thread.sleep(3000);
			}
			// After the network is restored and fuxiao is clicked, the record's upload toast must
			// still appear, so it survived both failures.
			shadowOf(cm).setActiveNetworkInfo(online);
			activity.findViewById(R.id.fuxiao).performClick();
			waitFor(() -> ShadowToast.showedToast("上传完成 id:" + card + ", UID:201"), 10);
		}
	}

	@Test
	public void switchingServerSendsTheNextLoginToTheOtherSchool() throws Exception {
		MainActivity activity = launch();
		View szlj = activity.findViewById(R.id.szlj);
		// xgurl shows the server panel szlj; qingniao saves school-b.example as url and hides it.
		activity.findViewById(R.id.xgurl).performClick();
		assertEquals(View.VISIBLE, szlj.getVisibility());
		activity.findViewById(R.id.qingniao).performClick();
		assertEquals(View.INVISIBLE, szlj.getVisibility());
		assertEquals("school-b.example", prefs().getString("url", null));
		// The space, &, # and + in the password are special in URL-encoded forms; a successful
		// login shows they reach the server intact.
		loginByDialog(activity, "schoolb", "65 43&21#+");
		waitFor(() -> ShadowToast.showedToast("同步完成"), 10);
		assertEquals("青苗幼儿园", ((TextView) activity.findViewById(R.id.school_name)).getText().toString());
		assertEquals(2, users());
	}

	@Test
	public void updateCheckOffersDownloadsAndInstallsANewerVersion() throws Exception {
		MainActivity activity = launch();
		// The update check runs at launch; the test waits until the latest dialog carries this
		// title.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "检测到新版本是否更新?".equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming starts a DownloadTask, whose onPostExecute starts the install intent this
		// waits for.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved file must hold the same content as stubs/update.apk.
		String apk = new String(Files.readAllBytes(Paths.get(install.getData().getPath())), StandardCharsets.UTF_8);
		assertEquals(new String(Files.readAllBytes(Paths.get("stubs/update.apk")), StandardCharsets.UTF_8), apk);

		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5);
		assertEquals("file:///sdcard/newM3.apk", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void failedDownloadToastsAndClosesItsDialog() throws Exception {
		MainActivity activity = launch();
		// The test never shows the dialog; onPreExecute does. isShowing being false afterwards
		// therefore proves that onPostExecute dismissed it.
		ProgressDialog dialog = new ProgressDialog(activity);
		new DownloadTask(activity, dialog, activity.getCacheDir() + "/new.apk")
				.execute("http://updates.example/pad/book/missing.apk");
		waitFor(() -> ShadowToast.showedToast("下载失败: HTTP 404"), 10);
		assertFalse(dialog.isShowing());
		// A failed download must not start the installer.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void updateCheckWithNoNewerVersionSaysSo() throws Exception {
		MainActivity activity = launch();
		// Sets the activity's lv field to 13 and runs DonRunn on the test thread; the check must
		// then report that no newer version exists.
		ReflectionHelpers.setField(activity, "lv", 13);
		activity.DonRunn.run();
		waitFor(() -> ShadowToast.showedToast("目前已是最新版本"), 5);
	}
}
