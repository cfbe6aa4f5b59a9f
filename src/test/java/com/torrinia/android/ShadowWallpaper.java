package com.torrinia.android;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stands in for the phone's wallpaper service under Robolectric, whose own WallpaperManager
 * shadow fails on SDK 35 (NoClassDefFoundError WallpaperDescription): the stream is decoded as
 * the device would, and an image becomes the wallpaper. Registered in robolectric.properties.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaper {
	private Bitmap wallpaper;

	@Implementation
	protected void setStream(InputStream data) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeStream(data);
		if (bitmap == null) {
			throw new IOException("not an image");
		}
		wallpaper = bitmap;
	}

	public Bitmap getWallpaper() {
		return wallpaper;
	}
}
