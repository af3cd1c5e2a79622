/*
 * Adapts the app's own MediaPlayerControl interface to Android's MediaController. setMediaPlayer
 * wraps the given player in an anonymous framework MediaPlayerControl whose methods forward each
 * call, one to one, to that player. The controller reads and changes playback only through this
 * wrapper, so the player passed in decides what start, seek, pause and the can-do flags mean.
 */
package com.ixrivan.library.qevlar;

import android.content.Context;
import android.widget.MediaController;

/**
 * Video controls shown and hidden by the caller (QuizActivity toggles them on a tap) instead of
 * on every touch.
 */
public class ManualMediaController extends MediaController {

	/**
	 * Same operations as the framework interface except getAudioSessionId, so a player written
	 * against this interface never has to supply an audio session.
	 */
	public interface MediaPlayerControl {
		void start();
		void seekTo(int pos);
		void pause();
		boolean isPlaying();
		int getDuration();
		int getCurrentPosition();
		int getBufferPercentage();
		boolean canSeekForward();
		boolean canSeekBackward();
		boolean canPause();
	}

	public ManualMediaController(Context context, boolean useFastForward) {
		super(context, useFastForward);
	}

	public void setMediaPlayer(final MediaPlayerControl player) {
		super.setMediaPlayer(new MediaController.MediaPlayerControl() {
			@Override
			public void start() {
				player.start();
			}

			@Override
			public void pause() {
				player.pause();
			}

			@Override
			public int getDuration() {
				return player.getDuration();
			}

			@Override
			public int getCurrentPosition() {
				return player.getCurrentPosition();
			}

			@Override
			public void seekTo(int pos) {
				player.seekTo(pos);
			}

			@Override
			public boolean isPlaying() {
				return player.isPlaying();
			}

			@Override
			public int getBufferPercentage() {
				return player.getBufferPercentage();
			}

			@Override
			public boolean canPause() {
				return player.canPause();
			}

			@Override
			public boolean canSeekBackward() {
				return player.canSeekBackward();
			}

			@Override
			public boolean canSeekForward() {
				return player.canSeekForward();
			}

			@Override
			public int getAudioSessionId() {
				// The app interface has no audio session method, so the wrapper always reports 0
				// instead of forwarding.
				return 0;
			}
		});
	}
}
