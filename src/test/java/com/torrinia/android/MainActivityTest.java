/*
 * Checks MainActivity under Robolectric: each test builds a fresh activity, drives it as the page,
 * the user or the system would, and asserts on views, the page's last loaded URL, toasts, dialogs,
 * started intents, the notification, preferences and the media player's shadow. Page calls go
 * straight to the Jsinterface object the web view registered as "android", so no JavaScript runs.
 * Audio comes from WAV files under stubs/server whose length AudioInfo reads, and the main looper
 * only advances through idle, so waits are sized against AudioInfo's 100 ms preparation delay.
 */
package com.torrinia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.util.StringBuilderPrinter;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torrinia.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * File URIs of local WAV files; the tests expect lengths of 00:03 for the first and 00:04 for
	 * the second.
	 */
	static final String SONG1 = song("morning-1"), SONG2 = song("morning-2");
	ActivityController<MainActivity> controller;
	MainActivity activity;
	MainActivity.Jsinterface page;

	static String song(String name) {
		return new File("stubs/server/songs/" + name + ".wav").toURI().toString();
	}

	@Before
	public void start() {
		AudioInfo.install();
		// Clears the library's cached instance so the broadcast manager is rebuilt for this test's
		// application instead of kept from an earlier test.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The same object the page would call as window.android; tests call its methods directly.
		page = (MainActivity.Jsinterface) shadowOf(web()).getJavascriptInterface("android");
	}

	WebView web() {
		return (WebView) activity.findViewById(R.id.webview);
	}

	String js() {
		// Page actions show up as the last URL loaded into the web view, such as a javascript:
		// call.
		return shadowOf(web()).getLastLoadedUrl();
	}

	void click(int button) {
		// Presses a button on the newest alert dialog, then runs the work it posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle(0);
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * Same constant-state comparison as the launcher's snapshot: true when the play button shows
	 * that drawable.
	 */
	boolean playShows(int drawable) {
		return ((ImageButton) view(R.id.playbtn)).getDrawable().getConstantState() == activity.getResources()
				.getDrawable(drawable).getConstantState();
	}

	ShadowMediaPlayer player() {
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(activity, "mediaPlayer"));
	}

	Notification notification() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(MainActivity.BEGENANETNOTIFID);
	}

	Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	String favourites() {
		return activity.getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE).getString("favmezmurs", "");
	}

	void playList() {
		// Two songs separated by a tab; 200 ms of idling covers the 100 ms preparation delay, so
		// playback has started on return.
		page.setPlaylist(SONG1 + "\t" + SONG2, "Ann Ray", "Morning Light", "<ol></ol>");
		idle(200);
	}

	void phone(int state) {
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		idle(0);
	}

	void headset(int state) {
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		idle(0);
	}

	@Test
	public void startShowsSplashAndLoadsThePage() {
		assertEquals(View.VISIBLE, view(R.id.imageView).getVisibility());
		assertEquals(View.GONE, view(R.id.window).getVisibility());
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
				((DrawerLayout) view(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
		assertEquals("file:///android_asset/index.html", js());
		assertNotNull(page);
		// A second launch from the launcher while the task already has a root must finish itself,
		// yet still call the parent's onCreate.
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		shadowOf(again.get()).setIsTaskRoot(false);
		again.create();
		// the platform fails an activity whose onCreate does not call the parent's
		assertTrue((Boolean) ReflectionHelpers.getField(again.get(), "mCalled"));
		assertTrue(again.get().isFinishing());
		again.destroy();
	}

	@Test
	public void readyEndsSplashAndOffersNewerVersion() {
		// A version above the app's own ("3" opens no dialog below) ends the splash, unlocks the
		// drawer, posts the ongoing notification and offers the update.
		page.isReady("4");
		idle(0);
		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals(View.GONE, view(R.id.imageView).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.window).getVisibility());
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
				((DrawerLayout) view(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
		assertEquals("Pick an album to play", notification().extras.getString(Notification.EXTRA_TEXT));
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Update available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Accepting opens the app's store page.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("https://play.google.com/store/apps/details?id=com.torrinia.app",
				started().getDataString());
	}

	@Test
	public void sameVersionOpensNoUpdateDialog() {
		page.isReady("3");
		idle(0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.VISIBLE, view(R.id.window).getVisibility());
	}

	@Test
	public void failedLoadOffersOnlyExit() {
		page.isReady("3");
		idle(0);
		// A load failure after startup shows the no-connection dialog; its positive button kills
		// the process and removes the notification.
		page.failedToload();
		assertEquals("No connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertNull(notification());
	}

	@Test
	public void noNetworkAtStartShowsNoConnectionDialog() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network before the activity is built leads straight to the no-connection
		// dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("No connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void drawerSectionsSetTitleAndRunThePage() {
		page.isReady("3");
		idle(0);
		// Sections count from 1 here; section 2 shows the today view.
		Launcher.pick(activity, 2);
		assertEquals("Today", activity.getSupportActionBar().getTitle());
		assertEquals("javascript: gotoday('',' ');", js());
		// A favourite is stored with an a after its id, so favourites section 7 passes 4a to the
		// page.
		page.setFav("4");
		Launcher.pick(activity, 7);
		assertEquals("javascript: gofavorite('4a',' ');", js());
		Launcher.pick(activity, 10);
		// Section 10 shares the app through a chooser.
		assertEquals(Intent.ACTION_CHOOSER, started().getAction());
	}

	@Test
	public void rateFallsBackToWebWithoutStoreApp() {
		// Section 11 rates the app, first trying the store's own scheme.
		Launcher.pick(activity, 11);
		assertEquals("market://details?id=com.torrinia.app", started().getDataString());
		// From here only intents with a registered handler can start; registering one for the web
		// address alone makes rateapp fall back to it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=com.torrinia.app"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		activity.rateapp();
		assertEquals(web.getDataString(), started().getDataString());
	}

	@Test
	public void menuSearchesAndShowsToday() {
		// A search delivered as a new intent toasts the query and asks the page to search.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "river"));
		assertEquals("river: searching ...", ShadowToast.getTextOfLatestToast());
		assertEquals("javascript: gosearch('river',' ');", js());
		shadowOf(activity).clickMenuItem(R.id.showspecial);
		assertEquals("javascript: gotoday('',' ');", js());
		shadowOf(activity).clickMenuItem(R.id.shareapp);
		assertEquals(Intent.ACTION_CHOOSER, started().getAction());
	}

	@Test
	public void playlistPlaysAndIsControlled() {
		page.setPlaylist(SONG1 + "\t" + SONG2, "Ann Ray", "Morning Light", "<ol></ol>");
		assertEquals("Ann Ray", notification().extras.getString(Notification.EXTRA_TITLE));
		// At idle(0) the player is still inside its 100 ms preparation delay, so the loading
		// indicator is up.
		idle(0);
		assertEquals(View.VISIBLE, view(R.id.loadingprog).getVisibility());
		// After 200 ms the source is prepared: loading hides, total time and seek bar reflect the
		// first song, and the button offers pause.
		idle(200);
		SeekBar seek = (SeekBar) view(R.id.seekBar);
		assertEquals(View.INVISIBLE, view(R.id.loadingprog).getVisibility());
		assertEquals("00:03", text(R.id.textView2));
		assertTrue(seek.isEnabled());
		assertEquals(2999, seek.getSecondaryProgress());
		assertTrue(playShows(R.drawable.pausebtn));
		assertEquals("javascript: gosong('1',' ');", js());
		// 1100 ms of playback shows one elapsed second.
		idle(1100);
		assertEquals("00:01", text(R.id.textView));
		view(R.id.playbtn).performClick();
		assertTrue(playShows(R.drawable.playbtn));
		assertFalse(player().isReallyPlaying());
		view(R.id.playbtn).performClick();
		assertTrue(player().isReallyPlaying());
		// Dumps the main looper's queue and looks for the timer runnable's class; equal first and
		// last positions mean pausing and resuming did not post a second timer loop.
		StringBuilder queue = new StringBuilder();
		Looper.getMainLooper().dump(new StringBuilderPrinter(queue), "");
		String timer = "callback=" + activity.timerRunnable.getClass().getName() + " ";
		assertEquals(queue.indexOf(timer), queue.lastIndexOf(timer)); // one timer loop, not two
		// Sets the seek bar as a drag would (fromUser true), which moves the player to 2500 ms.
		ReflectionHelpers.callInstanceMethod(ProgressBar.class, seek, "setProgressInternal",
				ClassParameter.from(int.class, 2500), ClassParameter.from(boolean.class, true),
				ClassParameter.from(boolean.class, false));
		idle(0);
		assertEquals(2500, player().getCurrentPositionRaw());
		view(R.id.showplaylist).performClick();
		// The playlist call passes the list markup and the current song number.
		assertEquals("javascript: gopaylist('<ol></ol>','1 ');", js());
		view(R.id.nextbtn).performClick();
		idle(200);
		assertEquals("javascript: gosong('2',' ');", js());
		view(R.id.prevbtn).performClick();
		idle(200);
		assertEquals("javascript: gosong('1',' ');", js());
		// A song chosen by the page is loaded; the second song shows 00:04.
		page.setSong(SONG2);
		idle(200);
		assertEquals("00:04", text(R.id.textView2));
	}

	@Test
	public void playlistStopsAtItsEndsAndMovesOnWhenASongFinishes() {
		playList();
		// Previous on the first song keeps it playing.
		view(R.id.prevbtn).performClick();
		assertTrue(player().isReallyPlaying());
		// 3100 ms outlasts the first song, so its completion moves on to the second.
		idle(3100);
		assertEquals("javascript: gosong('2',' ');", js());
		// Next on the last song keeps it playing, with no loading indicator.
		view(R.id.nextbtn).performClick();
		assertTrue(player().isReallyPlaying());
		assertEquals(View.INVISIBLE, view(R.id.loadingprog).getVisibility());
	}

	@Test
	public void playerFailuresDoNotCrash() {
		page.setPlaylist(SONG1, "Ann Ray", "Morning Light", "<ol></ol>");
		// A server-died error shows a toast and hides the loading indicator without crashing.
		player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		idle(0);
		assertEquals("No connection", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, view(R.id.loadingprog).getVisibility());
		// A file that cannot be read yields no media info, so the player does not start and no
		// exception reaches the test.
		page.setSong(new File("missing.wav").toURI().toString());
		idle(200);
		assertFalse(player().isReallyPlaying());
	}

	@Test
	public void playlistButtonWaitsForAList() {
		// Before any playlist is set, the playlist and next buttons leave the page at its start
		// URL.
		view(R.id.showplaylist).performClick();
		view(R.id.nextbtn).performClick();
		assertEquals("file:///android_asset/index.html", js());
	}

	@Test
	public void callsAndHeadsetInterruptPlayback() {
		playList();
		// Ringing pauses playback and returning to idle resumes it.
		phone(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(player().isReallyPlaying());
		phone(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(player().isReallyPlaying());
		// Plugging then unplugging a headset pauses playback.
		headset(1);
		headset(0);
		assertFalse(player().isReallyPlaying());
	}

	@Test
	public void unplugWithoutPlugKeepsPlaying() {
		playList();
		// An unplug broadcast with no plug before it leaves playback running.
		headset(0);
		assertTrue(player().isReallyPlaying());
	}

	@Test
	public void favouritesAreStoredOnceAndRemoved() {
		// Each id is stored once with an a after it, in the order added: 3, 13, then 3 again gives
		// 3a13a; removing 3 leaves 13a.
		page.setFav("3");
		page.setFav("13");
		page.setFav("3");
		assertEquals("3a13a", favourites());
		assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
		page.removeFav("3");
		assertEquals("13a", favourites());
		assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backGoesHomeThenAsksToExit() {
		// Away from home, back asks the page to go home and opens no dialog; the next back asks to
		// exit, where No keeps the process and Yes kills it.
		page.isHome(false, "Albums");
		activity.onBackPressed();
		assertEquals("javascript: gohome('',' ');", js());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		activity.onBackPressed();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		activity.onBackPressed();
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void shareOpensOneChooserWithTextAndSubject() {
		// After a pause and resume, a share must still start exactly one chooser, whose inner
		// intent carries the text and the app name as subject.
		controller.pause().resume();
		page.shareString("Listen to Night Drive");
		idle(0);
		Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Listen to Night Drive", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Torrinia", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertNull(started());
	}

	@Test
	public void wallpaperIsSetFromAnImageOrFails() throws Exception {
		ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
		// Async tasks run on a real thread after 300 ms, so idle(0) returns before any download
		// finishes and no toast has appeared yet.
		ShadowPausedAsyncTask.overrideExecutor(task -> later.schedule(task, 300, TimeUnit.MILLISECONDS));
		page.setWallpaper(new File("stubs/server/covers/night.png").toURI().toString());
		idle(0);
		assertNull(ShadowToast.getLatestToast()); // the screen does not wait for the download
		page.setWallpaper(new File("missing.png").toURI().toString());
		idle(0);
		// shutdown still runs delayed tasks already scheduled, the executor's default, and
		// awaitTermination waits up to 5 s for both; idle then delivers their results to the main
		// thread.
		later.shutdown();
		later.awaitTermination(5, TimeUnit.SECONDS);
		idle(0);
		assertTrue(ShadowToast.showedToast("Wallpaper set"));
		// ShadowWallpaper keeps the decoded image: the 240-pixel-wide cover from the first call,
		// while the missing file's failure toast comes last.
		ShadowWallpaper wallpaper = Shadow.extract(WallpaperManager.getInstance(activity));
		assertEquals(240, wallpaper.getWallpaper().getWidth());
		assertEquals("The wallpaper could not be set", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackDoneToasts() {
		page.feedbackdone();
		assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linksRateOpenOutsideOrLoadInside() {
		WebView web = web();
		// A store link becomes the app's own store entry, whatever id it names.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=x");
		assertEquals("market://details?id=com.torrinia.app", started().getDataString());
		// Other web links, local servers included, open outside the app.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/");
		assertEquals("https://www.example.com/", started().getDataString());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8000/about");
		assertEquals("http://localhost:8000/about", started().getDataString());
		// Asset URLs load inside the web view and start nothing.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/index.html#about");
		assertNull(started());
		assertEquals("file:///android_asset/index.html#about", js());
	}

	@Test
	public void destroyReleasesPlayerAndNotification() {
		page.isReady("3");
		playList();
		// Tearing down removes the timer callback, releases the player to END and cancels the
		// notification.
		controller.pause().stop().destroy();
		assertFalse(activity.timerHandler.hasCallbacks(activity.timerRunnable));
		assertEquals(ShadowMediaPlayer.State.END, player().getState());
		assertNull(notification());
	}
}
