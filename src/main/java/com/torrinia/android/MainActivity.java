/*
 * A music app whose screens live in a local HTML page shown in a WebView. The page calls into
 * Jsinterface to hand over playlists, favorites, wallpaper and share requests, and the activity
 * answers by calling named JavaScript functions through runjavascript. Playback uses a single
 * MediaPlayer. Setting a song resets it and prepares it asynchronously, onPrepared enables the
 * seek bar and starts playing, onCompletion moves to the next entry, and a 500 ms Handler loop
 * updates progress. Bridge calls that touch the UI are re-sent as local broadcasts to receivers
 * registered in onPostCreate, and a splash state hides the action bar and locks the drawer until
 * the page reports it is ready.
 */
package com.torrinia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torrinia.app.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

/**
 * Implements the drawer callback, so choosing a drawer item swaps in a PlaceholderFragment, and
 * attaching that fragment triggers onSectionAttached.
 */
public class MainActivity extends ActionBarActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	public NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in
	 * {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;
	/**
	 * Static flag, set true at the start of every onCreate, including the path that finishes a
	 * duplicate instance at once.
	 */
	public static boolean isrunning = false;
	/**
	 * Fixed id for the single ongoing notification, so each notify replaces the previous one and
	 * each cancel removes it.
	 */
	public static final int BEGENANETNOTIFID = 154970335;
	/**
	 * SharedPreferences file that holds the favorites string.
	 */
	public static final String MY_PREFS_NAME = "begenanetstorage";
	/**
	 * Last headset state as headsetReceiver sees it: 1 means plugged (the starting value) and 0
	 * means unplugged; while it is 0, every headset broadcast pauses playback.
	 */
	private int headphoneSwitch = 1;
	/**
	 * Set once a playlist string has been split into songs.
	 */
	private boolean playlistset = false;
	/**
	 * Becomes true the first time the player reports prepared; play, next, previous and the
	 * playlist button do nothing before that.
	 */
	private boolean isPrepared = false;
	private MediaPlayer mediaPlayer;
	/**
	 * Stream sources of the current playlist, split from a tab-separated string; null until the
	 * page sends a playlist.
	 */
	private String[] songs = null;
	/**
	 * Source last given to the player. Its position in songs drives next, previous and the 1-based
	 * index sent to the page.
	 */
	private String nowplaying = "";
	/**
	 * Follows the play/pause button state and gates the timer's elapsed-time update.
	 */
	private boolean isPlaying = false;
	/**
	 * Whether the page says it is showing its home view; onBackPressed uses it to choose between
	 * asking to exit and telling the page to go home.
	 */
	boolean isathome = true;
	/**
	 * Text passed in with the playlist and handed back to the page's gopaylist function; while it
	 * is empty the playlist button does nothing.
	 */
	String playlistUI = "";
	ImageButton playbtn = null;
	ImageButton nextbtn = null;
	ImageButton prevbtn = null;
	ImageButton showplaylist = null;
	TextView totalLengthTextView = null;
	TextView playedTextView = null;
	WebView webView = null;
	ProgressBar loadingview = null;
	/**
	 * The activity itself, used as the context for dialogs built inside Jsinterface.
	 */
	Context cntxt = null;
	/**
	 * Local broadcast actions. Each has a receiver registered in onPostCreate and unregistered in
	 * onDestroy.
	 */
	public static final String WALLPAPERINTENT = "com.torrinia.app.walpaper";
	public static final String SHAREINTENT = "com.torrinia.app.share";
	public static final String SPLASHINTENT = "com.torrinia.app.splash";
	public static final String SHOWLOADING = "com.torrinia.app.showload";
	public static final String HIDELOADING = "com.torrinia.app.hideload";
	/**
	 * Compared in isReady with the version the page reports; a larger reported number shows the
	 * update dialog.
	 */
	public static final int THISVERSION = 3;
	private InterstitialAd mInterstitialAd;

	@Override
	protected void onStart() {
		// Reports the activity start to Analytics before the framework's own onStart runs.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Reports the stop to Analytics, paired with the call in onStart.
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isrunning = true;

		// When the launcher intent arrives while another activity already roots the task, this
		// copy finishes at once so the existing one is shown. The notification's tap intent uses
		// the same action and category, so it also ends here. super.onCreate must still run before
		// finish, because Activity requires it.
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& intentAction != null
					&& intentAction.equals(Intent.ACTION_MAIN)) {

				super.onCreate(savedInstanceState);
				finish();
				return;
			}
		}
		((MyApplication) getApplication()).getTracker(
			    MyApplication.TrackerName.APP_TRACKER);
		
		super.onCreate(savedInstanceState);
		
		
		// The layout must be set before any findViewById below.
		setContentView(R.layout.activity_main);
		cntxt = this;
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();
	
		// Wires the drawer fragment to the layout's DrawerLayout; splash_show and splash_hide
		// repeat this after changing the lock mode.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
		// Hides the action bar and locks the drawer until the page's isReady triggers splash_hide.
		splash_show();
        // Create an ad request.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder(); 
        // Marks the emulator as a test device; the same builder serves both ad requests.
        adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

        // Start loading the ad in the background.
        AdView adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(adRequestBuilder.build());


        // The interstitial is shown from its listener as soon as it loads, so it can appear during
        // startup.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.myAdId2));
        mInterstitialAd.setAdListener(new AdListener() {
          @Override
          public void onAdLoaded() {
            if (mInterstitialAd.isLoaded()) {
              mInterstitialAd.show();
            }
          }

          @Override
          public void onAdClosed() {
          }
        });
        
       

        // Load the Interstitial ad.
        mInterstitialAd.loadAd(adRequestBuilder.build());

		// Without a connection, shows a dialog that cannot be cancelled and whose only button
		// kills the process; the setup below still runs behind it.
		if (!isNetworkAvailable()) {

			// show modal and exit
			new AlertDialog.Builder(this)
					.setTitle(R.string.modal_noconnection_title)
					.setMessage(R.string.modal_noconnection_text)
					.setCancelable(false)
					.setPositiveButton(R.string.modal_noconnection_accept,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									exitapp();
								}
							}).show();
		}

		// create the playlist handler
		mediaPlayer = new MediaPlayer();
		// Listeners are attached before any data source is set, so the first prepare, error or
		// completion is already handled.
		mediaPlayer.setOnCompletionListener(onCompletionListener);
		mediaPlayer.setOnErrorListener(onErrorListener);
		mediaPlayer.setOnPreparedListener(onPreparedListener);
		mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
		mediaPlayer.setOnSeekCompleteListener(onSeekCompleteListener);
		mediaPlayer.setOnInfoListener(onInfoListener);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Pauses while the phone rings or is off-hook. On idle it resumes only when
		// isPausedforcall shows the pause came from a call, so a pause the user made is kept.
		phoneListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {

				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					if (isPrepared && isPausedforcall) {
						isPausedforcall = false;
						Playlist_play();
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						Playlist_pause();
						isPausedforcall = true;
					}
					break;
				}

				super.onCallStateChanged(state, incomingNumber);
			}

		};

		// The listener is detached in onDestroy with LISTEN_NONE.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		// create headset receiver
		registerReceiver(headsetReceiver, new IntentFilter(
				Intent.ACTION_HEADSET_PLUG));
		// init playlist_ui
		playbtn = (ImageButton) findViewById(R.id.playbtn);
		// Toggles on the isPlaying flag rather than asking the player.
		playbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isPlaying) {
					Playlist_play();
				} else {
					Playlist_pause();
				}
			}
		});

		prevbtn = (ImageButton) findViewById(R.id.prevbtn);
		nextbtn = (ImageButton) findViewById(R.id.nextbtn);

		showplaylist = (ImageButton) findViewById(R.id.showplaylist);
		// initialize the textviews
		totalLengthTextView = (TextView) findViewById(R.id.textView2);
		playedTextView = (TextView) findViewById(R.id.textView);
		// set up seekbar
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		// call webview
		webView = (WebView) findViewById(R.id.webview);
		loadingview = (ProgressBar) findViewById(R.id.loadingprog);
		// Stays disabled until onPrepared sets the maximum to the track duration.
		seekBar.setEnabled(false);
		webView.setWebViewClient(new CustomWebViewClient());
		WebSettings webset = webView.getSettings();
		webset.setJavaScriptCanOpenWindowsAutomatically(true);
		// The local page is driven entirely by JavaScript, both for navigation and for calling
		// back into the app.
		webset.setJavaScriptEnabled(true);
		// Exposes Jsinterface to the page as the object "android"; only methods marked
		// @JavascriptInterface can be called from JavaScript.
		webView.addJavascriptInterface(new Jsinterface(), "android");
		webView.loadUrl("file:///android_asset/index.html");
		// Puts the player in its idle state, ready for the setDataSource in Playlist_setsong.
		mediaPlayer.reset();
		// attach listeners

		prevbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Playlist_previous();
			}
		});
		nextbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Playlist_next();
			}
		});

		showplaylist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page gets a 1-based position; for example, when nowplaying is songs[2] it
				// receives "3".
				if (isPrepared && !playlistUI.equals("")) {
					runjavascript("gopaylist", playlistUI,
							"" + (indOf(songs, nowplaying) + 1));
				}
			}
		});
		// handler for seekbar (when click and live)
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Seeks only on user drags, so the progress the timer sets does not feed back into
				// seekTo.
				if (fromUser) {
					mediaPlayer.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// consume long clicks on the webview
		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes long presses, so the WebView shows no selection or
				// context menu.
				return true;
			}
		});

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Receivers are registered here, after onCreate has created the views they change.
		LocalBroadcastManager localBroadcasts = LocalBroadcastManager.getInstance(this);
		localBroadcasts.registerReceiver(splashDoneReceiver, new IntentFilter(SPLASHINTENT));
		localBroadcasts.registerReceiver(wallpaperReceiver, new IntentFilter(WALLPAPERINTENT));
		localBroadcasts.registerReceiver(shareReceiver, new IntentFilter(SHAREINTENT));
		localBroadcasts.registerReceiver(showLoadingReceiver, new IntentFilter(SHOWLOADING));
		localBroadcasts.registerReceiver(hideLoadingReceiver, new IntentFilter(HIDELOADING));
	}

	/**
	 * Tries the store app's market scheme first and falls back to the web store page when no
	 * activity can handle it.
	 */
	public void rateapp() {
		final String appPackageName = getPackageName(); // getPackageName() from
														// Context or Activity
														// object
		try {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ appPackageName)));
		}
	}

	public void sharestring(String txt) {
		// Plain-text share through a chooser, with the app name as subject.
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.app_name));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, txt);
		startActivity(Intent.createChooser(sharingIntent, getResources()
				.getString(R.string.share_string)));
	}

	private BroadcastReceiver splashDoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// isReady sends this broadcast with a "done" extra once the page is ready.
			if (intent.hasExtra("done")) {
				splash_hide();
			}
		}
	};

	private BroadcastReceiver wallpaperReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.hasExtra("url")) {
				String url = intent.getStringExtra("url");
				// The download and wallpaper change run in an AsyncTask so network I/O stays off
				// the main thread.
				new SetWallpaperAsyncTask().execute(url);
			}
		}
	};

	private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.hasExtra("message")) {
				String message = intent.getStringExtra("message");
				sharestring(message);
			}
		}
	};

	private BroadcastReceiver showLoadingReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Playlist_showload and Playlist_hideload send these broadcasts around each song
			// preparation.
			loadingview.setVisibility(View.VISIBLE);
		}
	};
	private BroadcastReceiver hideLoadingReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			loadingview.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/////////////////////////////////// PROGRAM'S BODY USED METHODS////////////////////////////////
	private void splash_show() {
		// Splash state: the action bar is hidden and the drawer is locked closed, then setUp runs
		// again with the same layout.
		ActionBar actionb = getSupportActionBar();
		actionb.hide();
		DrawerLayout drw = (DrawerLayout) findViewById(R.id.drawer_layout);
		drw.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, drw);

	}

	/**
	 * Leaves the splash: shows the action bar, unlocks the drawer, swaps the splash image for the
	 * main window and posts the ongoing notification.
	 */
	private void splash_hide() {
		ActionBar actionb = getSupportActionBar();
		actionb.show();
		View wind = findViewById(R.id.window);
		DrawerLayout drw = (DrawerLayout) findViewById(R.id.drawer_layout);
		drw.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, drw);
		findViewById(R.id.imageView).setVisibility(View.GONE);
		wind.setVisibility(View.VISIBLE);
		Playlist_notify(getString(R.string.noti_title),
				getString(R.string.noti_text));

	}

	/**
	 * Runs a page function by loading a javascript: URL; each argument is escaped and wrapped in
	 * single quotes. Exceptions are swallowed, so a failed call leaves no trace.
	 */
	public void runjavascript(String function, String arg1, String arg2) {
		try {
			webView.loadUrl("javascript: " + function + "('" + escapeJs(arg1) + "','"
					+ escapeJs(arg2) + " ');");
		} catch (Exception e) {

		}
	}

	// escapes a value for use inside a single-quoted javascript string
	private String escapeJs(String value) {
		// A null value stays null, and string concatenation then writes it as the text null.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so that the backslashes added before quotes are not
		// doubled again; for example, it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Search queries delivered to the running activity are shown in a toast and passed to the
		// page's gosearch.
		if (intent.getAction().equals(Intent.ACTION_SEARCH)) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			Toast.makeText(getBaseContext(),
					query + getString(R.string.toast_searching) + " ...",
					Toast.LENGTH_SHORT).show();
			runjavascript("gosearch", query, "");
		}

		super.onNewIntent(intent);
	}

	/*
	 * //////////////////////////////favorite operations
	 * ///////////////////////////
	 */
	private boolean favorite_exist(String thisval) {
		// Exact match against the split entries, so "1" does not match a stored "12".
		String[] currents = favorite_getlist();
		return Arrays.asList(currents).contains(thisval);
	}

	private void favorite_add(String newmezmurid) {
		// Appends the id followed by the "a" separator, so storage reads like "12a34a"; an id that
		// is already stored is skipped.
		if (!favorite_exist(newmezmurid)) {
			String nowstored = favorite_readshared();
			nowstored += newmezmurid + "a";
			favorite_writeshared(nowstored);
		}

	}

	private void favorite_remove(String toremove) {
		String thisfavlist = favorite_readshared();
		// Adding a leading "a" lets the first entry match the same "a<id>a" pattern as the others,
		// and substring(1) then removes that prefix. For example, with "12a34a", removing "12"
		// turns "a12a34a" into "a34a" and then "34a". Every occurrence is replaced, and a missing
		// id leaves the string unchanged.
		String newfav = ("a" + thisfavlist).replace("a" + toremove + "a", "a")
				.substring(1);
		favorite_writeshared(newfav);
		Toast.makeText(getBaseContext(), getString(R.string.toast_remfromfav),
				Toast.LENGTH_SHORT).show();
		favorite_getlist();
	}

	/**
	 * split drops the trailing empty piece, so "12a34a" gives ["12","34"]. Empty storage returns
	 * an empty array rather than [""].
	 */
	private String[] favorite_getlist() {
		String[] list = {};
		String str = favorite_readshared();
		if (!str.equals("")) {
			list = str.split("a");
		}
		return list;
	}

	private String favorite_readshared() {
		SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME,
				Context.MODE_PRIVATE);
		return prefs.getString("favmezmurs", "");
	}

	private void favorite_writeshared(String newval) {
		SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME,
				MODE_PRIVATE).edit();
		editor.putString("favmezmurs", newval);
		editor.putInt("idName", 12);
		// commit writes synchronously, so a following read sees the new string.
		editor.commit();
	}

	// //////////////////////////////playlist functions
	// ////////////////

	private void Playlist_Parse(String playlisttext, String ui) {
		// Replaces the whole song list; trailing empty entries are dropped by split.
		songs = playlisttext.split("\t");

		playlistUI = ui;

		playlistset = true;
	}

	/**
	 * Updates the notification with the artist and album, then loads the first entry. An empty
	 * playlist string still yields one empty entry, whose setDataSource failure is caught in
	 * Playlist_setsong.
	 */
	private void Playlist_start(String art, String albname) {
		Playlist_notify(art, albname);
		
		Playlist_setsong(songs[0]);
	}

	/**
	 * Does nothing when offline. Otherwise it shows the loading indicator and prepares
	 * asynchronously, and the result arrives in onPrepared or onError. nowplaying changes only
	 * when reset, setDataSource and prepareAsync all succeed; a failure hides the indicator again.
	 */
	private void Playlist_setsong(String song) {
		if (isNetworkAvailable()) {
			Playlist_showload();
			try {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(song);
				mediaPlayer.prepareAsync();
				nowplaying = song;

			} catch (Exception e) {
				Playlist_hideload();
			}
		}
	}

	private void Playlist_next() {
		if (isPrepared) {
			int nowdone = indOf(songs, nowplaying);
			// No wrap-around: after the last song playback stops. If nowplaying came from setSong
			// and is not in songs, indOf returns -1 and this loads songs[0].
			if (nowdone + 1 < songs.length) {

				Playlist_setsong(songs[nowdone + 1]);

			}

		}

	}

	private void Playlist_play() {
		// Before restarting the timer, any pending run is removed, so only one 500 ms loop is
		// active.
		if (!mediaPlayer.isPlaying() && isPrepared) {
			isPlaying = true;
			mediaPlayer.start();
			playbtn.setImageResource(R.drawable.pausebtn);
			timerHandler.removeCallbacks(timerRunnable);
			timerHandler.postDelayed(timerRunnable, 0);
		}
	}

	private void Playlist_pause() {
		// The timer loop keeps running during a pause, but the elapsed text updates only while
		// isPlaying is true.
		if (mediaPlayer.isPlaying()) {
			isPlaying = false;
			mediaPlayer.pause();

			playbtn.setImageResource(R.drawable.playbtn);
		}
	}

	private void Playlist_previous() {
		if (isPrepared) {
			int nowp = indOf(songs, nowplaying);
			// At index 0, or when the current source is not in the list (-1), nothing happens.
			if (nowp > 0) {
				Playlist_setsong(songs[nowp - 1]);
			}
		}
	}

	/**
	 * Formats milliseconds as mm:ss, padding single digits; for example, 125000 gives "02:05", and
	 * 100 minutes or more shows three minute digits.
	 */
	private String Playlist_parsetime(int tottime) {
		String minstring = "" + (tottime / 60000);
		String secstring = "" + ((tottime % 60000) / 1000);
		if (minstring.length() == 1) {
			minstring = "0" + minstring;
		}
		if (secstring.length() == 1) {
			secstring = "0" + secstring;
		}
		return minstring + ":" + secstring;
	}

	private void Playlist_notify(String title, String desc) {
		NotificationManager notifManager = (NotificationManager) getApplicationContext()
				.getSystemService(NOTIFICATION_SERVICE);
		// Cancels, then reposts under the same id.
		notifManager.cancel(BEGENANETNOTIFID);
		// The tap intent matches the launcher's action and category, so the task-root check in
		// onCreate closes any extra instance it starts.
		Intent tolaunch = new Intent(getBaseContext(), MainActivity.class);
		tolaunch.setAction(Intent.ACTION_MAIN);

		tolaunch.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent intentback = PendingIntent.getActivity(
				getApplicationContext(), 0, tolaunch,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_stat_play_alt_512)
				.setContentTitle(title).setContentText(desc)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher))
				.setContentIntent(intentback);
		Notification notification = mBuilder.build();
		// An ongoing event cannot be swiped away; it is removed by cancel in onDestroy or exitapp.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		// Gets an instance of the NotificationManager service
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Issues the notification.
		mNotifyMgr.notify(BEGENANETNOTIFID, notification);

	}

	private void Playlist_showload() {
		Intent showloadintent = new Intent(SHOWLOADING);
		LocalBroadcastManager.getInstance(this).sendBroadcast(showloadintent);
	}

	private void Playlist_hideload() {
		Intent hideload = new Intent(HIDELOADING);
		LocalBroadcastManager.getInstance(this).sendBroadcast(hideload);
	}

	/////////////////////// PROGRAM DESTROY//////////////////////////
	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Stops the progress loop before the player it reads is released.
		timerHandler.removeCallbacks(timerRunnable);
		// mediaPlayer stays null when onCreate finished a duplicate instance early.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
		}
		// phoneListener and the headset receiver are both set up in onCreate after the early
		// return, so one check covers both.
		if (phoneListener != null) {
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			unregisterReceiver(headsetReceiver);
		}
		NotificationManager notifManager = (NotificationManager) getApplicationContext()
				.getSystemService(NOTIFICATION_SERVICE);
		notifManager.cancel(BEGENANETNOTIFID);
		LocalBroadcastManager localBroadcasts = LocalBroadcastManager.getInstance(this);
		localBroadcasts.unregisterReceiver(splashDoneReceiver);
		localBroadcasts.unregisterReceiver(shareReceiver);
		localBroadcasts.unregisterReceiver(wallpaperReceiver);
		localBroadcasts.unregisterReceiver(showLoadingReceiver);
		localBroadcasts.unregisterReceiver(hideLoadingReceiver);
	}

	/**
	 * Cancels the notification, then kills its own process, so onDestroy does not run.
	 */
	public void exitapp() {
		NotificationManager notifManager = (NotificationManager) getApplicationContext()
				.getSystemService(NOTIFICATION_SERVICE);
		notifManager.cancel(BEGENANETNOTIFID);

		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);

	}

	@Override
	public void onBackPressed() {
		// At home, back asks whether to exit; elsewhere it sends the page home and marks the app
		// as at home.
		if (isathome) {
			// show exit to app modaler
			new AlertDialog.Builder(this)
					.setMessage(R.string.modal_exit_text)
					.setCancelable(true)
					.setPositiveButton(R.string.modal_exit_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									exitapp();
								}
							}).setNegativeButton(R.string.modal_exit_no, null)
					.show();

		} else {
			runjavascript("gohome", "", "");
			isathome = true;
		}
	}

	/**
	 * Links inside the bundled assets stay in the WebView. A store app link opens this app's store
	 * page through rateapp, and any other URL goes to an external app. Returning true means the
	 * WebView never navigates on its own.
	 */
	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!url.startsWith("file:///android_asset/")) {
				if (url.contains("https://play.google.com/store/apps/")) {
					rateapp();
				} else {

					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);

				}
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);
		}
	}

	////////////////////////// HEADSET RECEIVER////////////////////
	private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		// Starts false; the sticky headset broadcast delivered on registration sets the real
		// state.
		private boolean headphoneconnected = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("state")) {
				if (headphoneconnected
						&& intent.getIntExtra("state", 0) == 0) {

					headphoneconnected = false;
					headphoneSwitch = 0;
				} else if (!headphoneconnected
						&& intent.getIntExtra("state", 0) == 1) {

					headphoneconnected = true;
					headphoneSwitch = 1;

				}
			}

			// Only state 0 acts: it pauses a prepared, playing track when the headset is
			// unplugged.
			switch (headphoneSwitch) {

			case 0:
				if (isPrepared && mediaPlayer.isPlaying()) {
					Playlist_pause();
				}

				break;

			}
		}
	};
	MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Only a dead media server gets a toast. Returning false makes MediaPlayer call the
			// completion listener next, which moves on to the next song.
			switch (what) {

			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				Toast.makeText(getBaseContext(),
						R.string.toast_noconnection, Toast.LENGTH_SHORT).show();
				break;
			}
			Playlist_hideload();
			return false;
		}
	};
	MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			int totalbuffed = seekBar.getMax();
			// Converts the buffered percent into the seek bar's millisecond range; for example,
			// max 200000 at 50% gives 100000, shown as 99999.
			int thisbuff = totalbuffed * percent / 100;

			seekBar.setSecondaryProgress(thisbuff - 1);
		}
	};

	MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

		@Override
		public void onSeekComplete(MediaPlayer mp) {
		}
	};
	MediaPlayer.OnInfoListener onInfoListener = new MediaPlayer.OnInfoListener() {

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			return false;
		}
	};
	MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {

			// Shows the duration, enables seeking, tells the page the 1-based index of the current
			// song, then starts playback on its own.
			int totleng = mediaPlayer.getDuration();
			totalLengthTextView.setText(Playlist_parsetime(totleng));
			isPrepared = true;
			seekBar.setMax(mediaPlayer.getDuration());
			seekBar.setEnabled(true);
			Playlist_hideload();
			runjavascript("gosong", "" + (indOf(songs, nowplaying) + 1), "");
			Playlist_play();

		}

	};
	MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			// Resets the controls, then moves to the next song; at the end of the list the player
			// is left stopped.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			isPlaying = false;
			seekBar.setEnabled(false);
			playbtn.setImageResource(R.drawable.playbtn);
			Playlist_next();
		}
	};
	private PhoneStateListener phoneListener;
	private TelephonyManager telephonyManager;
	private boolean isPausedforcall = false;
	SeekBar seekBar = null;
	/**
	 * Created when the activity is constructed, on the main thread, so timerRunnable runs on the
	 * UI thread.
	 */
	Handler timerHandler = new Handler();
	// define runnable
	Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			// Reposts itself every 500 ms until removeCallbacks runs in Playlist_play or
			// onDestroy.
			seekBar.setProgress(mediaPlayer.getCurrentPosition());
			playedTextView.setText(playedTextView.getText());
			timerHandler.postDelayed(this, 500);

			// Elapsed time is redrawn only while both the flag and the player report playing.
			if (mediaPlayer != null && isPlaying) {
				if (mediaPlayer.isPlaying()) {
					playedTextView.setText(Playlist_parsetime(mediaPlayer
							.getCurrentPosition()));
				}
			}

		}
	};

	// //////////////////////// WEBVIEW INTERFACE //////////////////////////

	public class Jsinterface {
		//////// 0-set playlist (INCLUDING THE BUTTONS {next,previous1}
		@JavascriptInterface
		public void setPlaylist(String playlist, String artistname, String alb,
				String userInterface) {
			// Parses the list, then starts the first song with artist and album in the
			// notification.
			Playlist_Parse(playlist, userInterface);
			Playlist_start(artistname, alb);
		}

		/////// 1-set fav
		@JavascriptInterface
		public void setFav(String alb) {
			// The toast appears even when the id was already stored.
			favorite_add(alb);
			Toast.makeText(getBaseContext(), getString(R.string.toast_addedtofav),
					Toast.LENGTH_SHORT).show();
		}

		////// 2-remove fav
		@JavascriptInterface
		public void removeFav(String alb) {
			favorite_remove(alb);
		}

		////////// 3 . setsong
		@JavascriptInterface
		public void setSong(String song) {
			Playlist_setsong(song);
		}

		///////////// 4-isHome or not
		@JavascriptInterface
		public void isHome(boolean val, String pagetitle) {
			// Records the page's home state for onBackPressed.
			isathome = val;
		}

		///////////// 5-feedbackdone
		@JavascriptInterface
		public void feedbackdone() {
			Toast.makeText(getBaseContext(), R.string.toast_feedbackdone,
					Toast.LENGTH_SHORT).show();
		}

		///////////// 6- IS_READY SPLASH DONE
		@JavascriptInterface
		public void isReady(String currentVersion) {

			// A version that is not a number makes parseInt throw before the splash broadcast
			// below is sent.
			if (Integer.parseInt(currentVersion) > THISVERSION) {
				new AlertDialog.Builder(cntxt)
						.setTitle(R.string.modal_update_title)
						.setMessage(R.string.modal_update_text)
						.setCancelable(false)
						.setPositiveButton(R.string.modal_update_accept,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										// Opens the store page in whatever app handles the web
										// link.
										String url = "https://play.google.com/store/apps/details?id=com.torrinia.app";
										Intent i = new Intent(
												Intent.ACTION_VIEW);
										i.setData(Uri.parse(url));
										startActivity(i);

									}
								}).setNegativeButton(R.string.modal_update_reject, null)
						.show();

			}
			// Ends the splash whether or not the update dialog was shown.
			Intent i = new Intent(SPLASHINTENT);
			i.putExtra("done", true);
			LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(i);
		}

		@JavascriptInterface
		public void failedToload() {
			// Same exit-only dialog as the no-connection check at startup.
			new AlertDialog.Builder(cntxt)
					.setTitle(R.string.modal_noconnection_title)
					.setMessage(R.string.modal_noconnection_text)
					.setCancelable(false)
					.setPositiveButton(R.string.modal_noconnection_accept,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									exitapp();
								}
							}).show();
		}

		//////////// 7-Set Wallpaper
		@JavascriptInterface
		public void setWallpaper(String url) {
			// The bridge passes wallpaper and share requests on as local broadcasts, which
			// LocalBroadcastManager delivers on the main thread.
			Intent i = new Intent(WALLPAPERINTENT);
			i.putExtra("url", url);
			LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(i);

		}

		/////////// 8-share
		@JavascriptInterface
		public void shareString(String str) {
			Intent i = new Intent(SHAREINTENT);
			i.putExtra("message", str);
			LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(i);
		}

	}

	/////////////////////////////////////////// Navigation
	/////////////////////////////////////////////////////////////

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Sections are numbered from 1; attaching the new fragment calls onSectionAttached with
		// that number.
		fragmentManager
				.beginTransaction()
				.replace(R.id.container,
						PlaceholderFragment.newInstance(position + 1)).commit();
	}

	public void onSectionAttached(int number) {
		// Sections 1 to 9 set the title and call a page function; 7 also passes the raw favorites
		// string. Sections 10 and 11 share or rate the app instead.
		switch (number) {

		case 1:

			mTitle = getString(R.string.title_section1);

			runjavascript("gohome", "", "");

			break;
		case 2:
			mTitle = getString(R.string.title_section2);

			runjavascript("gotoday", "", "");
			break;
		case 3:
			mTitle = getString(R.string.title_section3);

			runjavascript("goartist", "", "");

			break;
		case 4:
			mTitle = getString(R.string.title_section4);

			runjavascript("goalbums", "", "");

			break;
		case 5:
			mTitle = getString(R.string.title_section5);

			runjavascript("gogen", "", "");

			break;
		case 6:
			mTitle = getString(R.string.title_section6);

			runjavascript("gosurp", "", "");

			break;
		case 7:
			mTitle = getString(R.string.title_section7);

			runjavascript("gofavorite", favorite_readshared(), "");

			break;
		case 8:
			mTitle = getString(R.string.title_section8);

			runjavascript("goabout", "", "");

			break;
		case 9:
			mTitle = getString(R.string.title_section9);

			runjavascript("gofeedback", "", "");
			break;
		case 10:
			mTitle = getString(R.string.title_section10);

			sharestring(getString(R.string.share_string_app));
			break;
		case 11:
			mTitle = getString(R.string.title_section11);

			rateapp();
			break;
		}
	}

	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		// Restores the title kept in mTitle after the drawer has changed the action bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// While the drawer is open, the drawer decides the menu and this inflation is skipped.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.main, menu);
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_example) {
			// Opens the system search UI; the query comes back as an ACTION_SEARCH intent.
			onSearchRequested();
		} else if (id == R.id.showspecial) {

			runjavascript("gotoday", "", "");
		} else if (id == R.id.shareapp) {
			sharestring(getString(R.string.share_string_app));
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			// The section number is kept in the arguments so onAttach can read it.
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);
			return rootView;
		}

		@Override
		public void onAttach(Activity activity) {
			// The cast assumes the host is MainActivity; this call is how a drawer choice reaches
			// the page.
			super.onAttach(activity);
			((MainActivity) activity).onSectionAttached(getArguments().getInt(
					ARG_SECTION_NUMBER));
		}
	}

	private int indOf(String[] items, String item) {
		// Linear, null-aware search: it returns the first match, or -1 when the item is absent.
		for (int i = 0; i < items.length; i++)
			if (items[i] != null && items[i].equals(item) || item == null
					&& items[i] == null)
				return i;
		return -1;
	}

	public class SetWallpaperAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {

			// Runs on a background thread with the single URL passed to execute.
			return setWallpaper(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Shows the success toast for "yes" and the failure toast otherwise.
			if (result == "yes") {
				Toast.makeText(getApplicationContext(),
						R.string.toast_walpaper_success,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.toast_walpaper_failed,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		private String setWallpaper(String url) {

			String s;
			try {
				WallpaperManager wpm = WallpaperManager
						.getInstance(MainActivity.this);
				// try-with-resources closes the stream whether or not setStream succeeds.
				try (InputStream ins = new URL(url).openStream()) {
					wpm.setStream(ins);
				}
				s = "yes";
			} catch (Exception e) {

				// notify the user that the wallpaper has not been set for some
				// reason
				e.printStackTrace();
				// Any failure, such as a bad URL, a network error or a rejected image, returns
				// "no".
				s = "no";
			}
			return s;
		}
	}
}
