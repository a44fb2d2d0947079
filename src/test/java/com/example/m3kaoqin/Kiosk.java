package com.example.m3kaoqin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.widget.Toast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the kiosk here (see README): MainActivity from the manifest's launcher intent, its card
 * reader on the FIFO that -Dcard.reader names, for -Dseconds seconds, printing each toast.
 * Its helpers start the kiosk the same way for the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Kiosk {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static final List<ActivityController<? extends MainActivity>> launched = new ArrayList<>();

	/** Launches the manifest's launcher activity and creates its preview surface as the window would. */
	static MainActivity launch() throws Exception {
		// The class comes from the manifest, so tests run whatever it launches; asSubclass throws
		// if that is not a MainActivity.
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Class<? extends MainActivity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(MainActivity.class);
		ActivityController<? extends MainActivity> kiosk = Robolectric.buildActivity(launcher, intent).setup();
		// Kept so that destroyAll can destroy it after the test.
		launched.add(kiosk);
		MainActivity activity = kiosk.get();
		SurfaceView surface = activity.findViewById(R.id.surfaceView);
		// Robolectric's fake holder never fires surface callbacks by itself.
		shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 480);
		return activity;
	}

	/** Destroys the kiosks a test launched and awaits their upload threads, which would take the next test's records. */
	static void destroyAll() throws InterruptedException {
		for (ActivityController<? extends MainActivity> kiosk : launched) {
			kiosk.destroy();
		}
		launched.clear();
		// These threads are not tracked here, so they are found among all live threads.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof MainActivity.everyMinute) {
				thread.interrupt();
				// Waits at most 10 s per thread, so a stuck thread cannot hang the suite.
				thread.join(10000);
			}
		}
	}

	/** Runs the main looper until the condition holds, for at most the given seconds. */
	static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		// Multiplied as a long so that large second counts cannot overflow an int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("still waiting after " + seconds + " s; last toast: " + ShadowToast.getTextOfLatestToast());
			}
			// Runs what background threads posted to the paused main looper, then gives those
			// threads real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	@Test
	public void run() throws Exception {
		// Every sound lasts 300 ms and is prepared at once, so playback ends quickly.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("DEVICE", System.getProperty("card.reader", "/tmp/card-reader")).commit();
		String login = System.getProperty("login", "");
		// The login is given as name:password, for example schoola:123456; the password ends at
		// the next ':'.
		if (login.contains(":")) {
			app().getSharedPreferences("UserInfo", 0).edit().putString("UserName", login.split(":")[0])
					.putString("Password", login.split(":")[1]).commit();
		}
		launch();
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
		int shown = 0;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			List<Toast> toasts = shadowOf(app()).getShownToasts();
			// shown counts the toasts already printed, so each one is printed once.
			for (; shown < toasts.size(); shown++) {
				System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(shown)), "text"));
			}
		}
	}
}
