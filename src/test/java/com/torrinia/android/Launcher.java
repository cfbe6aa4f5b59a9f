/*
 * Runs the app's main activity inside Robolectric as an interactive console session. main records
 * whether to start offline and runs Session through JUnit; its one test builds MainActivity, then
 * reads one action per line from standard input. Each action goes through act, which drives views,
 * menus, intents, dialogs, system services or the page's JavaScript interface, then runs pending
 * main-looper work. show prints a snapshot of screen and app state after startup and after every
 * action line.
 */
package com.torrinia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torrinia.app.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as on a phone, and lets a person use it: one typed
 * action a line on standard input (see README), and after each what the screen shows.
 */
public class Launcher {
	public static void main(String[] args) {
		// Passed as a system property because JUnit builds Session itself; only a first argument
		// of exactly "offline" sets it to true.
		System.setProperty("launcher.offline", "" + (args.length > 0 && args[0].equals("offline")));
		// Exit code 0 only when the session test finishes without an uncaught failure, otherwise
		// 1.
		System.exit(JUnitCore.runClasses(Session.class).wasSuccessful() ? 0 : 1);
	}

	/** Lets the screen draw its frames for a while, as a phone does while the drawer slides. */
	static void frames(Activity activity, long ms) {
		View root = activity.getWindow().getDecorView();
		// The bitmap is sized to the laid-out decor view; a zero width or height would make
		// createBitmap throw.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// Steps the main looper in 16 ms slices and draws after each; ms = 500 gives 32 slices (t
		// = 0, 16, ..., 496), so drawer animations advance frame by frame.
		for (long t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			root.draw(canvas);
		}
	}

	/** Opens the drawer and picks section n (from 1) in its list, as a user does. */
	static void pick(MainActivity activity, int n) {
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		// Waits for the drawer to finish opening so its rows are laid out before one is clicked.
		frames(activity, 500);
		ListView list = (ListView) activity.mNavigationDrawerFragment.getView();
		// Positions are 0-based, so section 3 is row 2; getChildAt counts only laid-out rows, so
		// this holds while the list sits at its top. The click reaches the fragment's item
		// listener as a tap would.
		list.performItemClick(list.getChildAt(n - 1), n - 1, n - 1);
		// Lets the drawer close and the selection's work run.
		frames(activity, 500);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Session {
		/**
		 * Kept across actions so quit and search can drive the same activity's lifecycle.
		 */
		ActivityController<MainActivity> controller;
		MainActivity activity;

		@Test
		public void run() throws Exception {
			// Installed before the activity is built so any MediaPlayer it prepares gets a
			// duration read from the audio file.
			AudioInfo.install();
			if (Boolean.getBoolean("launcher.offline")) {
				ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment
						.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
				// Must happen before setup so the activity finds no connection when it starts.
				shadowOf(cm).setActiveNetworkInfo(null);
			}
			controller = Robolectric.buildActivity(MainActivity.class).setup();
			activity = controller.get();
			// Runs work posted during setup before the first snapshot.
			idle(0);
			show();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			// At end of input the loop ends without quit, leaving the activity running.
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				// Blank lines and lines starting with # are skipped without echo or snapshot, so
				// scripts can carry comments.
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				// Only the first space splits: "page setFav 4" gives action "page" and argument
				// "setFav 4"; a bare word gets an empty argument.
				String[] w = line.split(" ", 2);
				String arg = w.length > 1 ? w[1] : "";
				try {
					if (w[0].equals("quit")) {
						// Takes the activity through pause, stop and destroy, prints the final
						// state and ends the test.
						controller.pause().stop().destroy();
						show();
						return;
					}
					act(w[0], arg);
				} catch (Exception e) {
					// A failing action is printed and the session goes on, so one mistyped line
					// does not end it.
					System.out.println("! " + e);
				}
				show();
			}
		}

		/**
		 * Carries out one action word with its argument. Most cases end in idle(0) so work they
		 * post on the main looper runs before the snapshot; wait and a locked drawer return early.
		 */
		void act(String action, String arg) throws Exception {
			switch (action) {
			case "tap":
				view(arg).performClick();
				break;
			case "drawer":
				DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
				// Acts as a user who cannot open a locked drawer, rather than forcing it open.
				if (drawer.getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_UNLOCKED) {
					System.out.println("! the drawer is locked");
					return;
				}
				// A non-numeric argument throws NumberFormatException, which run prints.
				pick(activity, Integer.parseInt(arg));
				break;
			case "menu":
				// The argument is a menu item's id resource name, resolved through id.
				shadowOf(activity).clickMenuItem(id(arg));
				break;
			case "back":
				activity.onBackPressed();
				break;
			case "search":
				// Delivers a search to the running activity as a new intent, as the search box
				// would.
				controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, arg));
				break;
			case "dialog":
				// Acts on the most recently created alert dialog; "yes" presses its positive
				// button and any other argument the negative one.
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				dialog.getButton(arg.equals("yes") ? AlertDialog.BUTTON_POSITIVE
						: AlertDialog.BUTTON_NEGATIVE).performClick();
				break;
			case "seek":
				// Uses ProgressBar's internal setter with fromUser true and animate false, so the
				// seek bar's listener reacts as to a drag; setProgress would report fromUser
				// false.
				ReflectionHelpers.callInstanceMethod(ProgressBar.class, view("seekBar"), "setProgressInternal",
						ClassParameter.from(int.class, Integer.parseInt(arg)),
						ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
				break;
			case "wait":
				Thread.sleep(Long.parseLong(arg)); // for work in the background, such as a download
				// Then advances the main looper by the same span so timers and results posted
				// meanwhile are handled.
				idle(Long.parseLong(arg));
				return;
			case "phone":
				// "ringing" and "offhook" map to those call states; any other argument means idle.
				shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(
						arg.equals("ringing") ? TelephonyManager.CALL_STATE_RINGING
								: arg.equals("offhook") ? TelephonyManager.CALL_STATE_OFFHOOK
										: TelephonyManager.CALL_STATE_IDLE);
				break;
			case "headset":
				// State 1 reports a headset plugged in and 0 one unplugged, as the system
				// broadcast does.
				activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", Integer.parseInt(arg)));
				break;
			case "error":
				// Reads the activity's private mediaPlayer field; the argument is the error's what
				// code, with extra 0.
				MediaPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
				ShadowMediaPlayer shadow = shadowOf(player);
				shadow.invokeErrorListener(Integer.parseInt(arg), 0);
				break;
			case "link":
				WebView web = (WebView) view("webview");
				// Asks the web view's client how it handles the link, as a tap on it in the page
				// would.
				shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, arg);
				break;
			case "page":
				page(arg);
				break;
			case "shot":
				// Draws the current screen into a bitmap and writes it as PNG to the given path;
				// PNG ignores the quality value.
				View root = activity.getWindow().getDecorView();
				Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				try (FileOutputStream out = new FileOutputStream(arg)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("saved " + arg);
				break;
			default:
				System.out.println("! unknown action " + action);
			}
			idle(0);
		}

		/** A call from the page: "page method arg1|arg2|..."; \t in an argument is a tab. */
		void page(String arg) throws Exception {
			String[] w = arg.split(" ", 2);
			// The typed two characters \t become tabs before splitting, so a playlist's
			// tab-separated songs can be entered; limit -1 keeps empty trailing arguments, so "a|"
			// gives two.
			String[] args = w.length > 1 ? w[1].replace("\\t", "\t").split("\\|", -1) : new String[0];
			Object js = shadowOf((WebView) view("webview")).getJavascriptInterface("android");
			// The first public method with that name and argument count is called; boolean
			// parameters get Boolean.valueOf of the text (true only for "true", any case), every
			// other parameter the raw string.
			for (Method m : js.getClass().getMethods()) {
				if (m.getName().equals(w[0]) && m.getParameterTypes().length == args.length) {
					Object[] values = new Object[args.length];
					for (int i = 0; i < args.length; i++) {
						values[i] = m.getParameterTypes()[i] == boolean.class ? (Object) Boolean.valueOf(args[i]) : args[i];
					}
					// Exceptions thrown by the called method arrive wrapped in
					// InvocationTargetException and are printed by run.
					m.invoke(js, values);
					return;
				}
			}
			System.out.println("! no page call " + w[0] + " with " + args.length + " arguments");
		}

		void idle(long ms) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		}

		int id(String name) {
			// Looks the name up among the app's id resources; an unknown name gives 0.
			return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		}

		View view(String name) {
			return activity.findViewById(id(name));
		}

		String shown(String name) {
			View v = view(name);
			// Anything other than VISIBLE, INVISIBLE and GONE alike, prints as hidden.
			return name + "=" + (v.getVisibility() == View.VISIBLE ? "shown" : "hidden");
		}

		void show() {
			// First line: title, action bar, drawer lock and three views; later lines add player
			// controls, the page's last loaded URL, the latest toast, an open dialog, a started
			// activity, the notification, favourites and whether the process was killed.
			StringBuilder s = new StringBuilder("  title=").append(activity.getSupportActionBar().getTitle())
					.append(" actionbar=").append(activity.getSupportActionBar().isShowing() ? "shown" : "hidden")
					.append(" drawer=").append(((DrawerLayout) view("drawer_layout"))
							.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED ? "unlocked" : "locked")
					.append(' ').append(shown("imageView")).append(' ').append(shown("window"))
					.append(' ').append(shown("loadingprog"));
			Drawable image = ((ImageButton) view("playbtn")).getDrawable();
			String button = "?";
			for (int id : new int[] { R.drawable.playbtn, R.drawable.pausebtn }) {
				// Drawables from the same resource share a constant state, so the button is named
				// after whichever of the two matches; "?" means neither.
				if (image.getConstantState() == activity.getResources().getDrawable(id).getConstantState()) {
					button = activity.getResources().getResourceEntryName(id);
				}
			}
			SeekBar seek = (SeekBar) view("seekBar");
			// The seek bar prints as progress/secondary progress/max.
			s.append("\n  playbtn=").append(button).append(" time=").append(((TextView) view("textView")).getText())
					.append('/').append(((TextView) view("textView2")).getText()).append(" seekbar=")
					.append(seek.getProgress()).append('/').append(seek.getSecondaryProgress()).append('/')
					.append(seek.getMax()).append(seek.isEnabled() ? " enabled" : " disabled");
			s.append("\n  js: ").append(shadowOf((WebView) view("webview")).getLastLoadedUrl());
			s.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				s.append("\n  dialog: ").append(shadowOf(dialog).getTitle()).append(" | ")
						.append(shadowOf(dialog).getMessage());
				for (int b : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
					if (dialog.getButton(b).getVisibility() == View.VISIBLE) {
						s.append(" [").append(dialog.getButton(b).getText()).append(']');
					}
				}
			}
			// Peeking leaves the intent queued, so the oldest started activity keeps appearing in
			// later snapshots.
			Intent started = shadowOf(activity).peekNextStartedActivity();
			if (started != null) {
				// For a chooser, the wrapped intent carries the shared type, subject and text.
				Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
				s.append("\n  started: ").append(started.getAction()).append(' ').append(started.getData());
				if (inner != null) {
					s.append(" of ").append(inner.getAction()).append(' ').append(inner.getType()).append(" subject=")
							.append(inner.getStringExtra(Intent.EXTRA_SUBJECT)).append(" text=")
							.append(inner.getStringExtra(Intent.EXTRA_TEXT));
				}
			}
			// Looks up the app's notification by the activity's notification id; null when none is
			// posted.
			Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
					.getNotification(MainActivity.BEGENANETNOTIFID);
			if (n != null) {
				s.append("\n  notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
						.append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			// Favourites are the string stored under favmezmurs in the activity's preferences,
			// empty when unset.
			s.append("\n  favourites: ").append(activity.getSharedPreferences(MainActivity.MY_PREFS_NAME,
					Context.MODE_PRIVATE).getString("favmezmurs", ""));
			// Set once the app kills its own process, for instance from an exit dialog.
			if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
				s.append("\n  the process was killed");
			}
			System.out.println(s);
		}
	}
}
