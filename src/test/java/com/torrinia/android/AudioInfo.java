package com.torrinia.android;

import android.media.MediaPlayer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Stands in for the phone's media decoder under Robolectric: the length of a source is read from
 * the audio (WAV) that its URL points to, and once read it is all buffered. A source that cannot
 * be read fails in setDataSource, as a phone's player fails on a file it cannot open.
 */
public class AudioInfo implements ShadowMediaPlayer.MediaInfoProvider {

	public static void install() {
		ShadowMediaPlayer.setMediaInfoProvider(new AudioInfo());
	}

	@Override
	public ShadowMediaPlayer.MediaInfo get(DataSource source) {
		String url = ReflectionHelpers.getField(source, "dataSource");
		try (AudioInputStream audio = AudioSystem.getAudioInputStream(new URL(url))) {
			int duration = (int) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate());
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 100);
			info.scheduleEventAtOffset(1, (player, shadow) -> ((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers
					.getField(player, "mOnBufferingUpdateListener")).onBufferingUpdate(player, 100));
			return info;
		} catch (Exception e) {
			return null;
		}
	}
}
