/*
 * Streams PCM audio through an AudioTrack and repeats a callback on a Looper thread of its own.
 * open replaces any earlier track with a streaming 8- or 16-bit mono or stereo track on the music
 * stream, starts playback, and builds the looper thread without starting it. resume starts that
 * thread, which posts the first AudioTask. Each unmuted writeSamples call posts another, so
 * handler, which is set only on that thread, must exist before any write.
 */
package com.dorleno;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.cocos2dx.lib.l;

public final class AudioPlayer 
{
	private Handler handler;
	private Thread playThread;	
	private AudioTrack track;
	private boolean muted = false; 

	private final class AudioTask implements Runnable{
		public void run() {
			l.b();
		}
	}

	/**
	 * Returns 1 on success. Returns 0 for an unsupported bit depth or channel count, or when the
	 * new track's play state is not STOPPED. A requested buffer below the minimum size is raised
	 * to that minimum.
	 */
	public final int open(int sampleRate, int channelCount, int bitsPerSample, int bufferSizeInBytes)
	{		
		release();
		int channelConf = 0;
		int encoding = 0;
		int minBufferSize = 0;

		if(bitsPerSample == 16){
			encoding = AudioFormat.ENCODING_PCM_16BIT;
		}else if(bitsPerSample == 8){
			encoding = AudioFormat.ENCODING_PCM_8BIT;
		}else{
			return 0;
		}
		if(channelCount == 2){
			channelConf = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		}else if(channelCount == 1){
			channelConf = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		}else{
			return 0;
		}
		minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConf, encoding);
		if(bufferSizeInBytes < minBufferSize)
			bufferSizeInBytes = minBufferSize;
		track = new AudioTrack(AudioManager.STREAM_MUSIC,sampleRate,channelConf,encoding,bufferSizeInBytes,AudioTrack.MODE_STREAM);		
		if(track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
			track.release();
			track = null;
			return 0;
		}
		track.play();
		playThread = new Thread(){
			public void run(){
				Looper.prepare();
				handler = new Handler();
				handler.post(new AudioTask());
				Looper.loop();
			}
		};
		return 1;
	}

	public final int writeSamples(int sampleCount, byte[] buffer)
	{
		int numWritten = 0;
		if(!muted && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
			numWritten = track.write(buffer, 0, sampleCount);
		}
		if(!muted)
			handler.post(new AudioTask());
		return numWritten;
	}

	public final void resume(){
		muted = false;
		if(!playThread.isAlive()){
			playThread.start();
		}else
			handler.post(new AudioTask());
	}
	public final void release() {
		if(track!=null){
			track.stop();
			track.release();
		}
		track = null;
		if(handler!=null)
			handler.getLooper().quit();
	}

	public final void mute(){muted = true;}

	public final void unmute(){muted = false;}
}
