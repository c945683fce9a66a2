package com.telbevik.naaperusuryaindiasongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every 500 ms between {@link #start()} and {@link #stop()}.
 * Starting a running timer changes nothing; stopping an idle one is harmless. The runnable's last
 * effect stays after stop (callers make the view visible again).
 */
public class BlinkTimer {
	
	private static final long INTERVAL = 500L;
	
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private boolean running;
	
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			runnable.run();
			if (running) {
				handler.postDelayed(this, INTERVAL);
			}
		}
	};
	
	public BlinkTimer(Runnable runnable) {
		this.runnable = runnable;
	}
	
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL);
		}
	}
	
	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
