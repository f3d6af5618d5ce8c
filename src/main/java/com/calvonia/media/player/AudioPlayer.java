/*
 * Abstract base that drives one AudioEngine at a time through a state of 0, 1 or 2. play builds
 * the engine, wires a Callback and posts startTask, and startTask starts the engine on the chosen
 * stream. The Callback moves state to 2 on onCancel and releases the engine on onStart, onError or
 * onSuccess, telling the listener onStop. Callback events from an engine that is no longer the
 * player field are ignored, so a replaced engine cannot change state. Subclasses supply
 * startPlayback; pause, switchStreamType and earpiece mode all act on the current engine.
 */
package com.calvonia.media.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.text.TextUtils;

import com.calvonia.R;
import com.calvonia.media.upload.AudioEngine;
import com.calvonia.media.upload.UploadListener;
import com.util.log.LogUtil;

/**
 * T is the payload type handed to startPlayback; this class never reads it itself.
 */
public abstract class AudioPlayer<T> {

	/**
	 * Events a caller hears for its item: onStop comes from a pause before start, from release on
	 * end or error, and from replacement by an item with a different listener.
	 */
	public interface Listener {

		public void onPrepared();

		public void onStart(AudioItem item);

		public void onProgress(AudioItem item, long progress);

		public void onStop(AudioItem item);
	}

	protected AudioEngine player;

	/**
	 * Because this defaults to true, getStreamType returns STREAM_VOICE_CALL until
	 * setEarpieceMode(false) is called.
	 */
	protected boolean earpieceMode = true;

	/**
	 * These are set together by restartOnStreamType, and Callback.onCancel consumes them once by
	 * seeking to savedPosition and clearing the flag.
	 */
	protected boolean seekOnPrepare = false;
	protected long savedPosition;

	protected Context context;

	public AudioItem item;

	/**
	 * pause removes startTask from this same handler, which is how a delayed start is cancelled.
	 */
	protected Handler handler = new Handler();

	/**
	 * Keeps only the newest end-tip player; each tip player releases itself on completion.
	 */
	private MediaPlayer tipPlayer = null;

	private boolean playEndTip = false;

	public AudioPlayer(Context context, boolean playEndTip) {
		this.context = context;
		this.playEndTip = playEndTip;
	}

	/**
	 * Written only when play is asked to save it; restartOnStreamType reverts streamType to it
	 * while the engine is not yet prepared.
	 */
	private int initialStreamType;

	private int streamType;

	// 0 = idle, 1 = starting, 2 = playing
	private int state;

	private Callback callback = null;
	protected Listener listener;

	/**
	 * While true, play returns false before looking at the item.
	 */
	private boolean blocked = false;

	/**
	 * player must already be assigned, since setListener is called on it. The Callback captures
	 * this engine so its later events can be checked against whichever engine is current.
	 */
	protected void attachPlayer(AudioItem item, Listener listener) {
		this.listener = listener;
		callback = new Callback(player, item);
		player.setListener(callback);
		callback.setListener(listener);
	}

	/**
	 * 0 and 3 are STREAM_VOICE_CALL and STREAM_MUSIC. When nothing is active the switch does
	 * nothing, but earpieceMode still changes what the next getStreamType returns.
	 */
	public void setEarpieceMode(boolean earpieceMode) {
		this.earpieceMode = earpieceMode;
		if (earpieceMode) {
			switchStreamType(0);
		} else {
			switchStreamType(3);
		}
	}

	protected void playEndSound() {
		if (playEndTip) {
			tipPlayer = MediaPlayer.create(context, R.raw.audio_end_tip);
			tipPlayer.setLooping(false);
			tipPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			tipPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					// The field is cleared only if it still points at this player, so an older tip
					// finishing does not drop a newer one.
					if (tipPlayer == mp) {
						tipPlayer = null;
					}
				}
			});
			tipPlayer.start();
		}
	}

	/**
	 * Returns false without starting when blocked, when the URL is empty, or when the item is
	 * already active; the active item is paused first. Otherwise a different active item is let
	 * go, its listener hearing onStop unless it also listens to the new item, and a new engine
	 * starts after delay ms.
	 */
	protected  boolean play(AudioItem item, Listener listener, int streamType, boolean saveInitialStreamType, long delay) {
		if (blocked) {
			return false;
		}
		String url = item.getUrl();
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		if (isActive()) {
			pause();
			if (this.item.isSameAs(item)) {
				return false;
			}
			// In state 1, pause has already released the engine and sent onStop, so player is null
			// here and this block is skipped.
			if (player != null) {
				release(this.item);
				if (this.listener != null && this.listener != listener) {
					this.listener.onStop(this.item);
				}
			}
		}
		// isActive stays false while the new engine is built; state only becomes 1 after startTask
		// is scheduled.
		state = 0;
		this.item = item;
		player = new AudioEngine(context);
		player.setSource(url, item.getId());
		attachPlayer(this.item, listener);
		// initialStreamType changes only on request; restartOnStreamType falls back to it before the
		// engine is prepared.
		if (saveInitialStreamType) {
			initialStreamType = streamType;
		}
		this.streamType = streamType;
		// The actual start happens in startTask; pause in state 1 removes this post before it
		// runs.
		handler.postDelayed(startTask, delay);
		state = 1;
		if (listener != null) {
			listener.onStart(this.item);
		}
		return true;
	}

	public int getCurrentStreamType() {
		return streamType;
	}

	public abstract void startPlayback(long delay, T data, Listener listener, int streamType);

	protected int getStreamType() {
		return earpieceMode ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
	}

	Runnable startTask = new Runnable() {
		@Override
		public void run() {
			// player is null when the engine was released during the delay, for example by
			// onError; the run then only logs.
			if (player == null) {
				LogUtil.audioLog("playRunnable run when currentAudioPlayer == null");
				return;
			}
			player.start(streamType);
		}
	};

	public void playWithDefaultStream(long delay, T data, Listener listener) {
		startPlayback(delay, data, listener, getStreamType());
	}

	/**
	 * Detaching the listener first means a late event from the dropped engine reaches nothing, and
	 * state 0 makes isActive false.
	 */
	protected void release(AudioItem item) {
		player.setListener(null);
		player = null;
		state = 0;
	}

	public boolean isActive() {
		return player != null && (state == 2 || state == 1);
	}

	/**
	 * State 2 and the idle branch pause the engine in place; only state 1, before startTask runs,
	 * releases it and reports onStop.
	 */
	public void pause() {
		if (state == 2) {
			if (player != null) {
				player.pause();
			}
		} else if (state == 1) {
			handler.removeCallbacks(startTask);
			release(item);
			if (listener != null) {
				listener.onStop(item);
			}
		} else {
			if (player != null) {
				player.pause();
			}
		}
	}

	/**
	 * Returns false when idle or already on that stream type; otherwise the switch is applied or
	 * reverted.
	 */
	public boolean switchStreamType(int streamType) {
		if (!isActive()) return false;
		if (streamType == getCurrentStreamType()) return  false;
		restartOnStreamType(streamType);
		return true;
	}

	/**
	 * Before the engine is prepared the request is dropped and streamType falls back to
	 * initialStreamType.
	 */
	private void restartOnStreamType(int streamType) {
		// For example, a prepared engine at position 42000 switching to 3 saves 42000 and restarts
		// on stream 3; the next onCancel then seeks back to 42000.
		if (player.isPrepared()) {
			savedPosition = player.getCurrentPosition();
			seekOnPrepare = true; //标准，可以seek
			this.streamType = streamType;
			player.start(streamType);
		} else {
			this.streamType = initialStreamType;
		}
	}

	public class Callback implements UploadListener {

		protected Listener listener;
		protected AudioEngine player;
		protected AudioItem item;

		public Callback(AudioEngine player, AudioItem item) {
			this.player = player;
			this.item = item;
		}

		public void setListener(Listener listener) {
			this.listener = listener;
		}

		/**
		 * The check compares identity with the outer player field, which release sets to null, so
		 * events arriving after a release or replacement are dropped.
		 */
		protected boolean isCurrentPlayer() {
			return player == AudioPlayer.this.player;
		}

		@Override
		public void onCancel() {
			if (!isCurrentPlayer()) {
				return;
			}
			if (listener != null) {
				listener.onPrepared();
			}
			// State becomes 2 only here, so pause acts directly on the engine only after this
			// event has arrived.
			state = 2;
			if (seekOnPrepare) {
				seekOnPrepare = false;
				player.seekTo((int)savedPosition);
			}
		}

		@Override
		public void onProgress(long progress) {
			if (!isCurrentPlayer()) {
				return;
			}
			if (listener != null) {
				listener.onProgress(item, progress);
			}
		}

		@Override
		public void onStart() {
			if (!isCurrentPlayer()) {
				return;
			}
			AudioPlayer.this.release(item);
			if (listener != null) {
				listener.onStop(AudioPlayer.this.item);
			}
		}

		@Override
		public void onError(String error) {
			if (!isCurrentPlayer()) {
				return;
			}
			AudioPlayer.this.release(item);
			if (listener != null) {
				listener.onStop(AudioPlayer.this.item);
			}
		}

		@Override
		public void onSuccess() {
			if (!isCurrentPlayer()) {
				return;
			}
			AudioPlayer.this.release(item);
			if (listener != null) {
				listener.onStop(AudioPlayer.this.item);
			}
			// Only this end path plays the tip, and only when playEndTip was true at construction.
			AudioPlayer.this.playEndSound();
		}
	}
}
