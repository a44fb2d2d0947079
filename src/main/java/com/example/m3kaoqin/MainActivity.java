/*
 * Runs a card-swipe attendance screen: bytes from the serial card reader arrive in onDataReceived,
 * are parsed as a decimal card number and looked up in the local SQLite "user" table. On a match
 * the screen plays a random asset sound and takes a camera photo, which is saved as a JPEG and
 * logged as a row in "notup". The everyMinute thread hides the shown card panel again. While a
 * network is active, it also loads every "notup" row into lpd, and runEngine uploads them one at a
 * time, deleting the photo and row on success. Login, roster sync and the update check run on
 * worker threads against the host in mainUrl. They report back through Mess, which posts numbered
 * codes to the hand handler on the UI thread.
 */
package com.example.m3kaoqin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") public class MainActivity extends SerialPortActivity {
	
	private static final String TAG = "MainActivity";
	public static Bitmap prviewImageBitMap;
	private AudioManager mAudioManager;
	private int ringMode;
	private ImageView picture;
	private SurfaceView surfaceView;
	private Camera camera;
	private MediaPlayer myMediaPlayer;
	/**
	 * Sent as the L query parameter of the update check in DonRunn.
	 */
	private int lv = 12;
	public static DbHelper dbh;
	/**
	 * Labels for the list built in showTipPopup; any item click stores the same value, 0, under
	 * "onoff".
	 */
	private String[] title = { "自动", "开启", "关闭" };
	private RelativeLayout layout;
	private ListView listView;
	private List<saves> lsave = new ArrayList<saves>();
	private int gender = 0;
	private LinearLayout stufir, stufirt;
	private AssetManager assetManager;
	private TextView riqi;
	private TextView tvsn;
	private TextView school_about;
	private TextView school_news_body;
	private SharedPreferences sp;
	/**
	 * Dispatches by code. 1 shows a toast. 2 refreshes the clock. 5 clears the card fields. 6
	 * hides the offline banner. 7 shows a toast and reloads the school texts from preferences. 8
	 * clears the card display and hides the panel. 9 shows the panel. Codes with no case, such as
	 * the 4 sent by saveData and runEngine, change nothing here.
	 */
	private Handler hand = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				// Each case 2 starts another thread that runs timeRunn, and timeRunn posts case 2
				// again. The clock therefore keeps refreshing with no pause between rounds;
				// dropping the thread start would freeze it after one update.
				DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String s = sdf.format(new Date());
				riqi.setText(s);
				new Thread(timeRunn).start();
				break;
			case 5:
				kh.setText("");
				bj.setText("");
				xm.setText("");
				break;
			case 6:

				lltck.setVisibility(LinearLayout.GONE);
				break;
			case 7:
				Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();

				// The null check skips the refresh if the school-name view has not been bound yet.
				if (tvsn != null) {
					tvsn.setText(sp.getString("Company_Name", ""));
					school_about.setText(sp.getString("Aboutus", ""));
					school_news_body.setText(sp.getString("Company_Desc", ""));
				}

				break;
			case 8:
				kh.setText("");
				bj.setText("");
				xm.setText("");
				picture.setImageBitmap(null);
				// Hiding stufir re-enables card reading, because onDataReceived ignores every
				// swipe while stufir is visible.
				stufir.setVisibility(LinearLayout.INVISIBLE);
				hc.setVisibility(ImageView.INVISIBLE);
				break;
			case 9:
				// Posted about one second after a photo is saved, so swipes stay blocked until
				// everyMinute later posts code 8.
				stufir.setVisibility(LinearLayout.VISIBLE);
				hc.setVisibility(ImageView.VISIBLE);
				break;
			}
			super.handleMessage(msg);
		};
	};
	public TextView bugxx;
	TextView kh, kht, bj, bjt, xm, xmt, nl, nlt;
	private ImageView hc;
	private LinearLayout lltck;
	private TextView lltcktv;
	public String mainUrl;
	/**
	 * Uid of the last card matched in the user table (or the test button's fixed value), stored
	 * with each swipe record.
	 */
	private String uid = "";
	/**
	 * Asks the update endpoint for result.url. A non-empty url deletes an older APK file on
	 * external storage and sends it to handler as code 1. Otherwise a plain message (what 0) is
	 * sent and shown as a toast. Network and JSON errors are only printed, so a failed check shows
	 * nothing.
	 */
	Runnable DonRunn = new Runnable() {

		@Override
		public void run() {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				String hpurl = "http://updates.example/pad/book/robotkq"
						+ "?L=" + lv;
				HttpPost httpPost = new HttpPost(hpurl);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpParams par = httpPost.getParams();
				HttpConnectionParams.setConnectionTimeout(par, 10000);
				HttpConnectionParams.setSoTimeout(par, 10000);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String result = EntityUtils.toString(httpResponse
							.getEntity());
					result = result.replaceAll("\r", "");
					JSONObject jo = new JSONObject(result);
					JSONObject resJson = jo.getJSONObject("result");
					String url = resJson.optString("url");
					if (!url.equals("")) {
						File folder = new File(Environment
								.getExternalStorageDirectory()
								+ "/newM3.apk");
						if (folder.exists()) {
							folder.delete();
						}
						Message msg = new Message();
						msg.what = 1;
						msg.obj = url;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.obj = "目前已是最新版本";
						handler.sendMessage(msg);
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Reads msg.obj before checking the code, so every message sent here must carry a non-null
	 * obj. Code 1 asks the user to confirm, then downloads the url from obj through DownloadTask
	 * with a progress dialog whose cancel listener cancels the task; any other code shows obj as a
	 * toast.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			final String upUrl = msg.obj.toString();
			if (msg.what == 1) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						MainActivity.this);
				dialog.setTitle("检测到新版本是否更新?");
				dialog.setPositiveButton("更新",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ProgressDialog mProgressDialog = new ProgressDialog(
										MainActivity.this);
								mProgressDialog.setMessage("正在下载，请稍后。");
								mProgressDialog.setIndeterminate(true);
								mProgressDialog
										.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								mProgressDialog.setCancelable(true);
								final DownloadTask downloadTask = new DownloadTask(
										MainActivity.this,
										mProgressDialog,
										Environment.getExternalStorageDirectory()
												+ "/amfaentrance.apk");
								downloadTask.execute(new String[] { upUrl });
								mProgressDialog.setCancelable(false);
								mProgressDialog
										.setOnCancelListener(new OnCancelListener() {
											@Override
											public void onCancel(
													DialogInterface dialog) {
												downloadTask.cancel(true);
											}
										});
							}
						});
				dialog.show();
			} else {
				Toast.makeText(MainActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
			}
		};
	};

	/**
	 * Starts one round of the clock loop described at case 2 of hand.
	 */
	Runnable timeRunn = new Runnable() {

		@Override
		public void run() {
			Mess(2, "");
		}
	};
	private int utype;
	public TextView cssk;

	/***** SHUTTER ****/
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			Vibrator myVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			myVibrator.vibrate(100);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main_new);

		picture = (ImageView) findViewById(R.id.picture);

		WebView wv = (WebView) findViewById(R.id.banner);
		// Offline start: shows the banner, loads the bundled page into the WebView and hides the
		// banner after 6 s through code 6. lltck is bound only in this branch, and code 6 is only
		// posted here.
		if (!isNetworkConnected()) {
			lltck = (LinearLayout) findViewById(R.id.tanchukuang);
			lltcktv = (TextView) findViewById(R.id.tanchukuangTv);
			lltcktv.setText("网络未连接");
			lltck.setVisibility(LinearLayout.VISIBLE);
			wv.loadUrl("file:///android_asset/movie.htm");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000 * 6);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Mess(6, "");
				}
			}).start();

		}

		bugxx = (TextView) findViewById(R.id.debugxx);

		initView();
		// 获取当前即时模式
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		setRingMode(mAudioManager.getRingerMode());
		myMediaPlayer = new MediaPlayer();
		assetManager = getAssets();

		riqi = (TextView) findViewById(R.id.riqi);

		new Thread(timeRunn).start();

		kh = (TextView) findViewById(R.id.kh);
		bj = (TextView) findViewById(R.id.bj);
		xm = (TextView) findViewById(R.id.xm);
		nl = (TextView) findViewById(R.id.nl);
		hc = (ImageView) findViewById(R.id.hc);
		stufir = (LinearLayout) findViewById(R.id.stufri);

		kht = (TextView) findViewById(R.id.kht);
		bjt = (TextView) findViewById(R.id.bjt);
		xmt = (TextView) findViewById(R.id.xmt);
		nlt = (TextView) findViewById(R.id.nlt);
		stufirt = (LinearLayout) findViewById(R.id.stufrit);

		// Allows the banner page to autoplay media and run scripts. Returning true after loadUrl
		// keeps link navigation inside this WebView instead of an external browser.
		wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		// "UserInfo" holds the saved login, Member_Uid, the school texts and the chosen host. The
		// user table and the pending "notup" records live in the UserList.db database opened
		// through DbHelper.
		sp = getSharedPreferences("UserInfo", 0);
		dbh = new DbHelper(this, "UserList.db", null, 3);

		tvsn = (TextView) findViewById(R.id.school_name);
		tvsn.setText(sp.getString("Company_Name", ""));

		school_about = (TextView) findViewById(R.id.school_about);
		school_about.setText(sp.getString("Aboutus", ""));

		school_news_body = (TextView) findViewById(R.id.school_news_body);
		school_news_body.setText(sp.getString("Company_Desc", ""));

		String advmu = sp.getString("Member_Uid", "");
		final TextView xgurl = (TextView) findViewById(R.id.xgurl);
		mainUrl = "school-a-mobile.example";
		// A saved "url" value wins; the literal default applies only when no host was ever chosen.
		mainUrl = sp.getString("url", "school-a.example");
		if (mainUrl.equals("school-a.example")) {
			xgurl.setText("");
		} else {
			xgurl.setText("");
		}
		// The banner request passes Member_Uid as cid; before the first login advmu is the empty
		// string.
		if (isNetworkConnected()) {
			wv.loadUrl("http://school-a.example/admin/adv/advplay/?cid="
					+ advmu);
		}

		// Both calls work asynchronously. synData reads the Member_Uid already stored, so it can
		// sync with the previous session's uid; a successful login calls synData again with the
		// new one.
		autoLogin();
		synData();

		TextView cl = (TextView) findViewById(R.id.cl);
		cl.setOnClickListener(new OnClickListener() {

			// Builds the login dialog; "登陆" sends the typed values to onlineKey, which saves them
			// only if the server accepts them.
			@Override
			public void onClick(View v) {
				LayoutInflater factory = LayoutInflater
						.from(getApplicationContext());

				final View lgview = factory
						.inflate(R.layout.login, null);

				final EditText username = (EditText) lgview
						.findViewById(R.id.txt_username);
				final EditText password = (EditText) lgview
						.findViewById(R.id.txt_password);
				AlertDialog.Builder ad = new AlertDialog.Builder(
						MainActivity.this);
				ad.setView(lgview);
				ad.setTitle("账号登陆");
                final AlertDialog selfdialog = ad.create();
				selfdialog.setButton("登陆", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onlineKey(username.getText().toString(), password
								.getText().toString());
					}
				});
				selfdialog.setButton2("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								selfdialog.cancel();
							}
						});
                selfdialog.show();
			}
		});

		TextView tb = (TextView) findViewById(R.id.tb);
		tb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				synData();
			}
		});

		TextView sj = (TextView) findViewById(R.id.sj);
		sj.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						ListActivity.class);
				startActivity(intent);
			}
		});


		// Toggles the host chooser; any state other than INVISIBLE, including GONE, ends up
		// INVISIBLE.
		xgurl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout szlj = (LinearLayout) findViewById(R.id.szlj);
				if (szlj.getVisibility() == LinearLayout.INVISIBLE) {
					szlj.setVisibility(LinearLayout.VISIBLE);
				} else {
					szlj.setVisibility(LinearLayout.INVISIBLE);
				}
			}
		});

		ImageView iv = (ImageView) findViewById(R.id.menut);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout llrl = (LinearLayout) findViewById(R.id.llrl);
				if (llrl.getVisibility() == LinearLayout.INVISIBLE) {
					llrl.setVisibility(LinearLayout.VISIBLE);
				} else {
					llrl.setVisibility(LinearLayout.INVISIBLE);
				}
			}
		});

		Button fx = (Button) findViewById(R.id.fuxiao);
		// Switches to the first host and saves it synchronously with commit. It does not log in
		// again, so the next login or sync uses the new host.
		fx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout szlj = (LinearLayout) findViewById(R.id.szlj);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("url", "school-a.example");
				editor.commit();
				mainUrl = "school-a.example";
				szlj.setVisibility(LinearLayout.INVISIBLE);
				xgurl.setText("");
			}
		});

		Button qn = (Button) findViewById(R.id.qingniao);
		// Same as the other host button, but for the second host.
		qn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout szlj = (LinearLayout) findViewById(R.id.szlj);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("url", "school-b.example");
				editor.commit();
				mainUrl = "school-b.example";
				szlj.setVisibility(LinearLayout.INVISIBLE);
				xgurl.setText("");
			}
		});

		cssk = (TextView) findViewById(R.id.cssk);
		// Test swipe: fills fixed card values and runs the same sound-and-photo path as a real
		// card, without a table lookup. utype keeps whatever the last real card set, and camera
		// must already be open from surfaceChanged.
		cssk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				uid = "733";
				kh.setText("7468354");
				bj.setText("beast bone");
				xm.setText("tester");

				try {
					Random rand = new Random();
					int number = rand.nextInt(3);
					AssetFileDescriptor afd = assetManager.openFd(number
							+ ".mp3");
					if (afd != null) {
						PlayMusic(afd);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				hc.setVisibility(ImageView.VISIBLE);
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(Parameters.FLASH_MODE_AUTO);
				camera.setParameters(parameters);
				camera.takePicture(shutterCallback, null,
						new TakePictureCallback());
			}
		});
		
		final RelativeLayout webBed = (RelativeLayout) findViewById(R.id.webbed);
		ImageView cloesWeb = (ImageView) findViewById(R.id.cloes_web);
		cloesWeb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			  webBed.setVisibility(RelativeLayout.INVISIBLE);
			}
		});
		
		ImageView slide = (ImageView) findViewById(R.id.slide);
		slide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			  webBed.setVisibility(RelativeLayout.VISIBLE);
			}
		});

		// Starts the update check, listens for download-complete broadcasts for CompleteReceiver,
		// and starts the loop that clears the panel and uploads records.
		new Thread(DonRunn).start();

		completeReceiver = new CompleteReceiver();
		
		registerReceiver(completeReceiver,
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		new everyMinute().start();

	}
	
	@Override  
	protected void onDestroy() {
	  super.onDestroy();
	  unregisterReceiver(completeReceiver);
	}

	/**
	 * Syncs only after a login has stored Member_Uid; otherwise it only shows a toast asking to
	 * log in.
	 */
	private void synData() {

		String mu = sp.getString("Member_Uid", null);
		if (mu != null) {
			onLineSyn(mu);
		} else {
			Toast.makeText(MainActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Replaces the whole user table with the server roster: it deletes every row, then inserts
	 * teachers with Usertype 1 and students with Usertype 2. The single ContentValues is reused
	 * safely because each row puts the same five keys, overwriting the previous values. There is
	 * no transaction, so a JSONException part way leaves only the rows inserted so far.
	 */
	private void onLineSyn(final String mu) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				String hpurl = "http://" + mainUrl
						+ "/api/studentgetall/getStudentUser/"
						+ "?memberUid=" + mu;
				HttpPost httpPost = new HttpPost(hpurl);
				try {
					HttpParams par = httpPost.getParams();
					HttpConnectionParams.setConnectionTimeout(par, 10000);
					HttpConnectionParams.setSoTimeout(par, 10000);
					HttpResponse httpResponse = httpClient.execute(httpPost);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String result = EntityUtils.toString(httpResponse
								.getEntity());
						result = result.replaceAll("\r", "");
						JSONObject jsonArr = new JSONObject(result);

						// An empty JSON object gives the failure toast; a non-200 status gives no
						// message at all.
						if (jsonArr.length() > 0) {
							JSONArray jsonteacher = jsonArr
									.getJSONArray("teacher");
							JSONArray jsonstudent = jsonArr
									.getJSONArray("student");
							SQLiteDatabase db = dbh.getWritableDatabase();
							db.delete("user", null, null);
							ContentValues cv = new ContentValues();
							for (int i = 0; i < jsonteacher.length(); i++) {
								JSONObject jo = new JSONObject(jsonteacher.get(
										i).toString());
								cv.put("Name",
										jo.getString("Member_Real_Name"));
								cv.put("Card",
										jo.getString("Member_Ic_Number"));
								cv.put("Class",
										jo.getString("Class_Name"));
								cv.put("Uid",
										jo.getString("Member_Uid"));
								cv.put("Usertype", 1);
								db.insert("user", null, cv);
							}
							for (int i = 0; i < jsonstudent.length(); i++) {
								JSONObject jo = new JSONObject(jsonstudent
										.get(i).toString());
								cv.put("Name",
										jo.getString("Member_Real_Name"));
								cv.put("Card",
										jo.getString("Member_Ic_Number"));
								cv.put("Class",
										jo.getString("Class_Name"));
								cv.put("Uid",
										jo.getString("Member_Uid"));
								cv.put("Usertype", 2);
								db.insert("user", null, cv);
							}
							cv.clear();
							Mess(1, "同步完成");

						} else {
							Mess(1, "同步失败");
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// Each failure is appended to a new timestamped log file under /sdcard/Test/.
					writeTxtToFile(e.getMessage(), "/sdcard/Test/", new Date().getTime() + "log.txt");
				} catch (IOException e) {
					e.printStackTrace();
					writeTxtToFile(e.getMessage(), "/sdcard/Test/", new Date().getTime() + "log.txt");
				} catch (JSONException e) {
					e.printStackTrace();
					writeTxtToFile(e.getMessage(), "/sdcard/Test/", new Date().getTime() + "log.txt");
				}
			}
		}).start();

	}

	/**
	 * Reports true whenever an active network exists, without checking whether it is actually
	 * connected.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		return info != null;
	}

	/**
	 * Logs in again only when both the saved user name and password are present.
	 */
	private void autoLogin() {

		String lUserName = sp.getString("UserName", null);
		String lPassWord = sp.getString("Password", null);
		if (lUserName != null && lPassWord != null) {
			onlineKey(lUserName, lPassWord);
		}
	}

	/**
	 * Sends the URL-encoded credentials in the query string. optString returns "" when "error" is
	 * absent, so a missing or empty "error" counts as success. Success saves the credentials and
	 * school data, posts code 7 and starts a sync. A refusal shows "status" and clears the saved
	 * login. Any exception, including a missing key, shows a login-failure toast.
	 */
	private void onlineKey(final String oUserName, final String oPassword) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					String hpurl = "http://"
							+ mainUrl
							+ "/api/studentgetall/schoolLogin/?LoginName="
							+ URLEncoder.encode(oUserName, "UTF-8") + "&pwd="
							+ URLEncoder.encode(oPassword, "UTF-8");
					HttpPost httpPost = new HttpPost(hpurl);
					HttpParams par = httpPost.getParams();
					HttpConnectionParams.setConnectionTimeout(par, 10000);
					HttpConnectionParams.setSoTimeout(par, 10000);
					HttpResponse httpResponse = httpClient.execute(httpPost);

					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String result = EntityUtils.toString(httpResponse
								.getEntity());
						result = result.replaceAll("\r", "");
						JSONObject jsonObject = new JSONObject(result);
						String er = jsonObject.optString("error");
						if ("".equals(er)) {
							String mu = jsonObject.getString("Member_Uid");
							String cu = jsonObject.getString("Company_Uid");
							String cn = jsonObject.getString("Company_Name");
							String cd = jsonObject.getString("Company_Desc");
							String Aboutus = jsonObject.getString("Aboutus");
							SharedPreferences.Editor editor = sp.edit();
							editor.putString(
									"UserName", oUserName);
							editor.putString(
									"Password", oPassword);
							editor.putString("Member_Uid", mu);
							editor.putString("Company_Uid", cu);
							editor.putString("Company_Name", cn);
							
							editor.putString("Company_Desc", cd);
							editor.putString("Aboutus", Aboutus);
							editor.commit();
							Mess(7, "登录成功");
							synData();
						} else {
							Mess(1, jsonObject.getString("status"));
							removeFile();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Mess(1, "登录失败");
				}
			}
		}).start();
		// Runs on the calling thread right away, before the request finishes, so it shows the
		// stored name; code 7 refreshes it after a successful login.
		tvsn.setText(sp.getString("Company_Name", ""));
	}

	/**
	 * Usable from worker threads: hand was created on the main thread, so its messages are handled
	 * there.
	 */
	private void Mess(int what, String obj) {
		Message message = new Message();
		message.what = what;
		message.obj = obj;
		hand.sendMessage(message);
	}

	/**
	 * Passing null to putString removes the key. Company_Desc and Aboutus are kept, so the about
	 * texts stay after a failed login.
	 */
	private void removeFile() {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("UserName", null);
		editor.putString("Password", null);
		editor.putString("Member_Uid", null);
		editor.putString("Company_Uid", null);
		editor.putString("Company_Name", null);
		editor.commit();
	}

	/**
	 * Only registers SurfaceCallback; the camera opens when the surface reports its size.
	 */
	private void initView() {
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceView.getHolder().setFixedSize(surfaceView.getWidth(),
				surfaceView.getHeight());
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceView.getHolder().addCallback(new SurfaceCallback());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			camera.autoFocus(new AutoFocusCallback() {

				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					if (success) {
						Camera.Parameters parameters = camera.getParameters();
						parameters.setFlashMode(Parameters.FLASH_MODE_AUTO);
						camera.setParameters(parameters);
					}
				}
			});
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Owns the camera's lifetime: it opens and previews in surfaceChanged and releases in
	 * surfaceDestroyed. camera is null outside that window, and both picture paths read it.
	 */
	private final class SurfaceCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			camera = Camera.open();
			// Turns the preview image by 180 degrees; captured pictures are not rotated by this
			// call.
			camera.setDisplayOrientation(180);
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

			wm.getDefaultDisplay();

			Camera.Parameters parameters = camera.getParameters();

			// Only logs each supported preview fps range; the values are not used.
			List<int[]> range = parameters.getSupportedPreviewFpsRange();
			Log.d(TAG, "range:" + range.size());
			for (int j = 0; j < range.size(); j++) {
				int[] r = range.get(j);
				for (int k = 0; k < r.length; k++) {
					Log.d(TAG, TAG + r[k]);
				}
			}
			parameters.setPictureFormat(PixelFormat.JPEG);

			try {
				camera.setPreviewDisplay(surfaceView.getHolder());
				camera.startPreview();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The null check makes a second destroy harmless, and clearing the field marks the
			// camera as closed.
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}

		}
	}

	/**
	 * Builds the list and its click handler but does not show the popup by itself.
	 */
	public void showTipPopup() {
		layout = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.bubble_dialog, null);
		listView = (ListView) layout.findViewById(R.id.lv_dialog);

		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.bubble_text,
				R.id.tv_text, title));
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				SharedPreferences sharedPreferences = getSharedPreferences(
						"issetValueXml", 0);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("onoff", 0);
				editor.commit();
			}
		});

	}

	public int getRingMode() {
		return ringMode;
	}

	public void setRingMode(int ringMode) {
		this.ringMode = ringMode;
	}

	public static Bitmap getPrviewImageBitMap() {
		return prviewImageBitMap;
	}

	public static void setPrviewImageBitMap(Bitmap prviewImageBitMap) {
		MainActivity.prviewImageBitMap = prviewImageBitMap;
	}

	/**
	 * Writes the photo as a JPEG at quality 10 under SignInPhoto, named by the timestamp passed
	 * in. It then records the swipe; after one second it posts code 9, which shows the panel.
	 */
	public void saveMyBitmap(Bitmap mBitmap, String bitName) {
		String pp = SDcard.isExist(SDcard.getSDPath() + "/SignInPhoto/");
		File f = new File(pp + "/" + bitName + ".jpg");
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 10, fOut);
		try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		new Thread() {
			public void run() {
				try {
					Thread.sleep(1000);
					Mess(9, "");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();

		// The swipe time is the text of the on-screen clock (yyyy-MM-dd HH:mm:ss), not a fresh
		// Date.
		saveData(f.getPath(), kh.getText().toString(), riqi.getText()
				.toString(), uid);
	}

	/**
	 * Upload queue. everyMinute fills it only when it is empty, and runEngine consumes it from
	 * index 0.
	 */
	private List<PersonData> lpd = new ArrayList<PersonData>();

	/**
	 * Only appends a PersonData to lpd; the network work happens in runEngine.
	 */
	private void uploadData(int id, String photoPath, String icNumber,
			String icDateTime, String memberUid, int utype) {
		PersonData pd = new PersonData();
		pd.picturePath = photoPath;
		pd.icNumber = icNumber;
		pd.icDateTime = icDateTime;
		pd.id = id;
		pd.memberUid = memberUid;
		pd.type = String.valueOf(utype);
		lpd.add(pd);
	}

	/**
	 * True while an upload thread holds the head of lpd. It blocks a second runEngine and stops
	 * the offline branch of everyMinute from clearing the queue under it.
	 */
	private boolean runStart = false;

	/**
	 * Uploads lpd's head: decodes the saved photo, compresses it to PNG (a lossless format, so the
	 * quality 30 has no effect) and posts it Base64-encoded with the card data. Each outcome
	 * removes the head and resets runStart before calling runEngine again, which starts a new
	 * thread. For example, queued ids 5, 6 and 7 run on three threads one after another. A record
	 * that fails stays in "notup" and is queued again once lpd has emptied.
	 */
	private void runEngine() {

		if (!runStart) {
			final SQLiteDatabase db = dbh.getWritableDatabase();
			final PersonData pd = lpd.get(0);
			runStart = true;

			new Thread() {
				public void run() {
					Bitmap bitmap = BitmapFactory.decodeFile(pd.picturePath);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 30, baos);
					byte[] encode = Base64.encode(baos.toByteArray(),
							Base64.DEFAULT);
					String encodeString = new String(encode);

					String uriAPI = "http://" + mainUrl
							+ "/api/studentgetall/getAddCard/";
					HttpPost httpRequest = new HttpPost(uriAPI);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("icNumber", pd.icNumber));
					params.add(new BasicNameValuePair("icDateTime",
							pd.icDateTime));
					params.add(new BasicNameValuePair("memberUid", pd.memberUid));
					params.add(new BasicNameValuePair("picData", encodeString));
					params.add(new BasicNameValuePair("type", pd.type));

					Log.d(TAG, "loading" + pd.id);
					try {
						httpRequest.setEntity(new UrlEncodedFormEntity(params,
								"UTF-8"));
						HttpResponse httpResponse = new DefaultHttpClient()
								.execute(httpRequest);
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							Log.d(TAG, ""
									+ httpResponse.getStatusLine()
											.getStatusCode());
							String strResult = EntityUtils
									.toString(httpResponse.getEntity());
							JSONObject jsonObject = new JSONObject(strResult);
							// Any reply except error "400" counts as accepted, so the photo file
							// and its "notup" row are deleted; a "400" reply keeps both for a
							// later retry.
							if (!"400".equals(jsonObject.optString("error"))) {
								if (pd.picturePath != null
										&& !pd.picturePath.equals("")) {
									SDcard.delFile(pd.picturePath);
									db.delete("notup", "id = ?",
											new String[] { "" + pd.id });
								}
							}
							Mess(1, "上传完成 id:" + pd.icNumber + ", UID:"
									+ pd.memberUid);
							lpd.remove(0);
							runStart = false;
							if (lpd.size() > 0) {
								runEngine();
							}
							Mess(4, "刷卡记录以上传");
						} else {
							Mess(1, "刷卡失败");
							lpd.remove(0);
							runStart = false;
							if (lpd.size() > 0) {
								runEngine();
							}
						}
						Log.d(TAG, lpd.size() + " < Size");
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						lpd.remove(0);
						runStart = false;
						if (lpd.size() > 0) {
							runEngine();
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						lpd.remove(0);
						runStart = false;
						if (lpd.size() > 0) {
							runEngine();
						}
					} catch (IOException e) {
						e.printStackTrace();
						lpd.remove(0);
						runStart = false;
						if (lpd.size() > 0) {
							runEngine();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						lpd.remove(0);
						runStart = false;
						if (lpd.size() > 0) {
							runEngine();
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Stores one pending swipe; utype comes from the last table match. The code 4 it posts is
	 * ignored by hand.
	 */
	private void saveData(String photoPath, String icNumber, String icDateTime,
			String memberUid) {
		SQLiteDatabase db = dbh.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("icNumber", icNumber);
		cv.put("icDateTime", icDateTime);
		cv.put("memberUid", memberUid);
		cv.put("picData", photoPath);
		cv.put("Usertype", utype);
		db.insert("notup", null, cv);
		cv.clear();
		Mess(4, "刷卡成功");
	}

	/**
	 * Restores the ringer mode read in onCreate. The picture is copied with a 0-degree matrix,
	 * shown, saved, and the preview is restarted, because Android stops the preview after
	 * takePicture.
	 */
	private final class TakePictureCallback implements Camera.PictureCallback {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			mAudioManager.setRingerMode(getRingMode());
			try {
				Matrix matrix = new Matrix();
				matrix.reset();
				matrix.setRotate(0);
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
				picture.setImageBitmap(bitmap);
				String pn = String.valueOf(new Date().getTime());
				saveMyBitmap(bitmap, pn);
				camera.stopPreview();
				camera.startPreview();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	@Override
	protected void onDataReceived(final byte[] buffer, final int size) {
		if (stufir.getVisibility() != LinearLayout.VISIBLE) {
			runOnUiThread(new Runnable() {
				public void run() {
					String sr = new String(buffer, 0, size);
					replaceBlank(sr);
					long iValue;
					try {
						iValue = Long.parseLong(sr.trim(), 10);
					} catch (NumberFormatException e) {
						return;
					}
					if (kh != null) {
						kh.setText("" + iValue);
						kht.setText("" + iValue);
						SQLiteDatabase db = dbh.getWritableDatabase();

						Cursor cs = db.rawQuery("select * from user where "
								+ "Card" + " = ?",
								new String[] { "" + iValue });
						// A match fills the fields, plays one of three random sounds and takes a
						// photo. No match only shows the panel, which blocks further swipes until
						// everyMinute hides it, and no photo or record is made.
						if (cs.moveToFirst()) {
							uid = cs.getString(cs
									.getColumnIndex("Uid"));
							utype = cs.getInt(cs
									.getColumnIndex("Usertype"));
							Toast.makeText(MainActivity.this, utype + "", Toast.LENGTH_SHORT)
									.show();
							bj.setText(cs.getString(cs
									.getColumnIndex("Class")));
							xm.setText(cs.getString(cs
									.getColumnIndex("Name")));
							try {
								Random rand = new Random();
								int number = rand.nextInt(3);
								Log.d("Random", number + "");
								AssetFileDescriptor afd = assetManager
										.openFd(number + ".mp3");
								if (afd != null) {
									PlayMusic(afd);
									afd.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							Camera.Parameters parameters = camera
									.getParameters();
							parameters.setFlashMode(Parameters.FLASH_MODE_AUTO);
							camera.setParameters(parameters);
							camera.takePicture(shutterCallback, null,
									new TakePictureCallback());
						} else {
							stufir.setVisibility(LinearLayout.VISIBLE);

						}
						cs.close();
					}
				}
			});
		}
	}

	/**
	 * Resets the shared player and plays the asset's byte range from its file descriptor. prepare
	 * runs synchronously on the calling thread; any failure is only printed.
	 */
	private void PlayMusic(AssetFileDescriptor afd) {
		myMediaPlayer.stop();
		try {
			myMediaPlayer.reset();
			myMediaPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			myMediaPlayer.prepare();
			myMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes all whitespace, including tabs and line breaks. For example, "12 34\r\n" gives
	 * "1234", and null gives "".
	 */
	private String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("").replaceAll(" ", "");
		}
		return dest;
	}

	/**
	 * Reacts to any download-complete broadcast with an id above 0 by opening the package
	 * installer for the APK under /sdcard.
	 */
	class CompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
			if (dbh != null) {
				long extraDownloadId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (extraDownloadId > 0) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse("file:///sdcard/newM3.apk"),
							"application/vnd.android.package-archive");
					startActivity(i);
				}
			}
		}
	}

	private CompleteReceiver completeReceiver;
	private IntentFilter intentFilter;

	// Clears the shown card after a swipe and uploads pending records while online.
	public class everyMinute extends Thread {
		/**
		 * Each pass sleeps about 2 s, plus 1 s when the panel is showing, so a shown card stays
		 * visible for roughly 1 to 3 s.
		 */
		public void run() {
			while (!isDestroyed()) {
				if (stufir.getVisibility() == LinearLayout.VISIBLE) {
					try {
						Thread.sleep(1000);
						Mess(8, "");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				try {
					Thread.sleep(2000);

					if (isNetworkConnected()) {

						// Reloads from "notup" only when the queue is empty, so rows still being
						// uploaded are not queued twice.
						if (lpd.size() == 0) {
							SQLiteDatabase db = dbh.getWritableDatabase();
							Cursor cs = db.query("notup", null, null, null,
									null, null, null);
							if (cs.moveToFirst()) {
								do {
									uploadData(
											cs.getInt(cs
													.getColumnIndex("id")),
											cs.getString(cs
													.getColumnIndex("picData")),
											cs.getString(cs
													.getColumnIndex("icNumber")),
											cs.getString(cs
													.getColumnIndex("icDateTime")),
											cs.getString(cs
													.getColumnIndex("memberUid")),
											cs.getInt(cs
													.getColumnIndex("Usertype")));
								} while (cs.moveToNext());
							}

							if (lpd.size() > 0) {
								runEngine();
							}
							cs.close();
						}

					} else {
						// Offline, the queue is cleared unless an upload is running; the rows stay
						// in "notup" and are queued again once online.
						if (!runStart) {
							lpd.clear();
						}
						Log.d("all", "off line :" + lpd.size());
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Appends one line ending in CRLF by seeking to the current end of the file. filePath and
	 * fileName are joined without a separator, so filePath must end with "/". Errors are logged
	 * and never thrown.
	 */
	public void writeTxtToFile(String strcontent, String filePath,
			String fileName) {
		makeFilePath(filePath, fileName);
		String strFilePath = filePath + fileName;
		String strContent = strcontent + "\r\n";
		try {
			File file1 = new File(strFilePath);
			if (!file1.exists()) {
				Log.d("TestFile", "Create the file:" + strFilePath);
				file1.getParentFile().mkdirs();
				file1.createNewFile();
			}
			RandomAccessFile raf = new RandomAccessFile(file1, "rwd");
			raf.seek(file1.length());
			raf.write(strContent.getBytes());
			raf.close();
		} catch (Exception e) {
			Log.e("TestFile", "Error on write File:" + e);
		}
	}

	/**
	 * Creates the directory and an empty file if needed and returns the File. The result is null
	 * only if building the File itself throws.
	 */
	public File makeFilePath(String filePath, String fileName) {
		File file = null;
		makeRootDirectory(filePath);
		try {
			file = new File(filePath + fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * mkdir creates just the last directory level, so the parent of filePath must already exist.
	 */
	public static void makeRootDirectory(String filePath) {
		File file = null;
		try {
			file = new File(filePath);
			if (!file.exists()) {
				file.mkdir();
			}
		} catch (Exception e) {
			Log.i("error:", e + "");
		}
	}
}
