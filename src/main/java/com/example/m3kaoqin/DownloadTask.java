/*
 * Runs an HTTP GET for the first URL passed to execute on a background thread and streams the body
 * into the file at path in 4096-byte chunks. Percentages travel from doInBackground through
 * publishProgress to onProgressUpdate on the UI thread. The String result carries errors: null
 * means success, anything else is a message. onPostExecute dismisses the dialog in both cases,
 * then either toasts that message or starts an ACTION_VIEW activity for the saved file, typed as
 * an Android package.
 */
package com.example.m3kaoqin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version to path while the progress dialog shows how far it got, then hands
 * the file to the package installer.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {

	private Context context;
	private ProgressDialog mProgressDialog;
	private String path;

	public DownloadTask(Context context, ProgressDialog mProgressDialog, String path) {
		this.context = context;
		this.mProgressDialog = mProgressDialog;
		this.path = path;
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog.show();
	}

	// Returns null when the whole file was saved, else what went wrong.
	@Override
	protected String doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			// Any status other than 200 ends the task without reading the body. A 404, for
			// example, returns "HTTP 404", which onPostExecute shows as "下载失败: HTTP 404".
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "HTTP " + connection.getResponseCode();
			}
			// getContentLength gives -1 when the size is unknown; the check further down then
			// skips every progress update.
			int length = connection.getContentLength();
			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(path);
			try {
				byte[] data = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// Checked once per chunk; the finally block below still closes both streams
					// when this early return is taken.
					if (isCancelled()) {
						return "cancelled";
					}
					output.write(data, 0, count);
					total += count;
					if (length > 0) {
						// Example: 2048 bytes of 4096 gives 2048*100/4096 = 50. total is a long,
						// so total*100 does not overflow for files over about 21 MB.
						publishProgress((int) (total * 100 / length));
					}
				}
			} finally {
				output.close();
				input.close();
			}
			return null;
		} catch (IOException e) {
			return e.toString();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// The first update turns the dialog from indeterminate into a 0 to 100 bar; repeating it
		// on later calls changes nothing.
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(String error) {
		mProgressDialog.dismiss();
		if (error != null) {
			Toast.makeText(context, "下载失败: " + error, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)),
				"application/vnd.android.package-archive");
		// Needed because context is only a Context, and starting an activity from a non-activity
		// context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
