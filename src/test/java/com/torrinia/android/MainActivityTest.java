package com.torrinia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;

import com.torrinia.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsSplashAndLoadsThePage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.window).getVisibility());
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) activity
				.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
		WebView web = (WebView) activity.findViewById(R.id.webview);
		assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getJavascriptInterface("android") instanceof MainActivity.Jsinterface);
	}
}
