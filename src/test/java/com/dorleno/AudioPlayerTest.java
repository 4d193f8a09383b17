/*
 * Runs a real GameActivity under Robolectric and watches its AudioPlayer from two sides. Requests
 * for sound show up as b() lines in the log under the engine tag, and written buffers are caught
 * by a ShadowAudioTrack listener. Pause, resume and destroy must stop, restart and end the
 * requests. A second test checks which formats open accepts.
 */
package com.dorleno;

import static com.dorleno.GameActivityTest.engine;
import static com.dorleno.GameActivityTest.field;
import static org.junit.Assert.*;

import android.media.AudioTrack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
	/**
	 * Copy-on-write because the listener adds from the audio thread while the test thread reads.
	 */
	private final List<AudioTrack> written = new CopyOnWriteArrayList<>();

	@Before
	public void reset() {
		ShadowAudioTrack.setMinBufferSize(8192);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(track));
	}

	/** Waits for the audio thread to have asked the engine for sound count times. */
	private static void awaitSoundRequests(int count) throws InterruptedException {
		// Polls every 10 ms for at most 500 tries, about five seconds, and then lets the assertion
		// report the actual count.
		for (int i = 0; i < 500 && engine("b\\(\\)").size() < count; i++)
			Thread.sleep(10);
		assertEquals(count, engine("b\\(\\)").size());
	}

	@Test
	public void activityPlayerAsksForSoundWritesItAndStopsWhenMuted() throws Exception {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		AudioPlayer player = controller.get().audioPlayer;
		awaitSoundRequests(1);

		// The engine answers with samples; they are written and more are asked for.
		assertEquals(512, player.writeSamples(512, new byte[512]));
		// Opened with a buffer of 0 bytes, raised to the 8192 byte minimum: 2048 stereo 16 bit frames.
		assertEquals(2048, written.get(0).getBufferSizeInFrames());
		awaitSoundRequests(2);

		controller.pause();
		// While muted, writeSamples takes nothing and returns 0, and no further buffer reaches the
		// track.
		assertEquals(0, player.writeSamples(512, new byte[512]));
		assertEquals(1, written.size());
		Thread.sleep(100);
		// After 100 ms the count is still 2, so the muted thread has stopped asking.
		awaitSoundRequests(2);

		controller.resume();
		awaitSoundRequests(3);
		Thread audioThread = (Thread) field(player, "playThread");
		controller.pause().stop().destroy();
		// Released with the activity, the audio thread ends.
		audioThread.join(5000);
		assertFalse(audioThread.isAlive());
	}

	@Test
	public void openRejectsOtherFormatsAndOpensAgainAfterAFailedOpen() {
		AudioPlayer player = new AudioPlayer();
		// 24 bits and 3 channels are refused with 0. After release the player opens again at 22050
		// Hz, mono, 8 bits.
		assertEquals(0, player.open(44100, 2, 24, 0));
		assertEquals(1, player.open(44100, 2, 16, 0));
		assertEquals(0, player.open(44100, 3, 16, 0));
		player.release();
		assertEquals(1, player.open(22050, 1, 8, 0));
	}
}
