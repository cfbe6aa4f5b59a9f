// Stand-in for Google Play services' full-screen ad (not served here): it is loaded as soon as
// loadAd is called, and show() only logs, as there is no ad to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
	private String adUnitId;
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
		if (listener != null) {
			listener.onAdLoaded();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Never calls onAdClosed, unlike the real ad.
	 */
	public void show() {
		Log.i("InterstitialAd", "shown: " + adUnitId);
	}
}
