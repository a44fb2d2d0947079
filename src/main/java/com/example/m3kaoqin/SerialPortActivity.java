/*
 * Base activity for the kiosk screen. onCreate reads DEVICE and BAUDRATE (default 9600) from the
 * default shared preferences, builds a SerialPort and starts ReadThread. A subclass only
 * implements onDataReceived. An empty device, a SecurityException and an IOException each end in
 * an alert dialog with its own string resource rather than a crash. onDestroy stops the thread and
 * closes the port.
 */
package com.example.m3kaoqin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;

import android_serialport_api.SerialPort;

/**
 * Opens the card reader's serial port (the DEVICE and BAUDRATE settings) and hands each read to
 * onDataReceived from a background thread.
 */
public abstract class SerialPortActivity extends Activity {

	protected SerialPort mSerialPort;
	private ReadThread mReadThread;

	private class ReadThread extends Thread {
		@Override
		public void run() {
			InputStream in = mSerialPort.getInputStream();
			try {
				while (!isInterrupted()) {
					// A fresh buffer on every read means a buffer already handed to onDataReceived
					// is never overwritten by a later read.
					byte[] buffer = new byte[64];
					int size = in.read(buffer);
					// -1 means end of stream and ends the thread; zero-byte reads are skipped, so
					// onDataReceived always gets size of 1 to 64.
					if (size < 0) {
						return;
					}
					if (size > 0) {
						onDataReceived(buffer, size);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String device = sp.getString("DEVICE", "");
		try {
			// An unset DEVICE reads as "", which is sent to the configuration-error dialog the
			// same way as an invalid parameter.
			if (device.length() == 0) {
				throw new InvalidParameterException();
			}
			mSerialPort = new SerialPort(new File(device), sp.getInt("BAUDRATE", 9600), 0);
			mReadThread = new ReadThread();
			mReadThread.start();
		} catch (InvalidParameterException e) {
			displayError(R.string.error_configuration);
		} catch (SecurityException e) {
			displayError(R.string.error_security);
		} catch (IOException e) {
			displayError(R.string.error_unknown);
		}
	}

	private void displayError(int resourceId) {
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(resourceId)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	protected abstract void onDataReceived(final byte[] buffer, final int size);

	@Override
	protected void onDestroy() {
		if (mReadThread != null) {
			// The loop checks this flag only between reads, so a read already blocked is not
			// interrupted by it.
			mReadThread.interrupt();
		}
		if (mSerialPort != null) {
			mSerialPort.close();
			// Cleared so the check above skips closing again.
			mSerialPort = null;
		}
		super.onDestroy();
	}
}
