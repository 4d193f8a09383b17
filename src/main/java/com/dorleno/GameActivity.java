/*
 * Builds the game screen as one FrameLayout holding the GL surface view with a KeyPad laid over
 * it, and opens an AudioPlayer at 44100 Hz, 2 channels, 16 bits. The handler runs on the main
 * looper and is the only path from the pad and the surface to the main thread. Lifecycle calls are
 * forwarded in order to the surface view, the pad and the player, and onDestroy releases the
 * renderer's static SurfaceTexture.
 */
package com.dorleno;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.FrameLayout;

import com.cocos2dx.lib.l;

/**
 * The game screen: the engine's GL surface with the on-screen keys over it, and the audio output.
 */
public class GameActivity extends Activity {
	// keySize and keyOffset are given for a 1280 pixel wide screen; KeyPad scales them.
	public static int keySize = 160, keyOffset = 40, keyLayoutType = 0;
	/**
	 * Static and replaced on every onCreate, so it always points at the most recently created
	 * activity's handler.
	 */
	public static GameHandler handler;
	GameSurfaceView surfaceView;
	KeyPad keyPad;
	AudioPlayer audioPlayer;

	/**
	 * Message 2 hands a KeyCommand to the engine; message 3, sent once the surface is ready, shows
	 * the keys.
	 */
	public final class GameHandler extends Handler {
		GameHandler() {
			// Bound to the main looper, so handleMessage runs on the UI thread whichever thread
			// sends the message.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				KeyCommand c = (KeyCommand) msg.obj;
				// Passes the command's x, y, keyCode, count and pressed fields to l.k in that
				// order.
				l.k(c.x, c.y, c.keyCode, c.count, c.pressed);
				break;
			case 3:
				keyPad.showKeys();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new GameHandler();
		FrameLayout container = new FrameLayout(this);
		surfaceView = new GameSurfaceView(this);
		container.addView(surfaceView);
		keyPad = new KeyPad(this, container, handler, getResources().getDisplayMetrics());
		setContentView(container);
		audioPlayer = new AudioPlayer();
		audioPlayer.open(44100, 2, 16, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		surfaceView.onResume();
		audioPlayer.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		surfaceView.onPause();
		// Message 3 shows the keys again when the surface comes back.
		keyPad.hideKeys();
		audioPlayer.mute();
	}

	@Override
	protected void onDestroy() {
		// The check covers an activity destroyed before the GL thread ever created its surface,
		// when there is nothing to release.
		if (GameSurfaceView.GameRenderer.surfaceTexture != null)
			GameSurfaceView.GameRenderer.release();
		audioPlayer.release();
		super.onDestroy();
	}
}
