/*
 * Measures wall-clock milliseconds, using -1 to mean start or stop is unset; getTime throws before
 * start, and measures up to now until stop.
 */
package com.tortenex.server.util.timing;

public class Timer {
	private long start = -1L;
	private long stop = -1L;

	public Timer() {
	}

	public void start() {
		this.start = System.currentTimeMillis();
	}

	public void stop() {
		this.stop = System.currentTimeMillis();
	}

	public void reset() {
		this.start = -1L;
		this.stop = -1L;
	}

	public long getTime() {
		if (this.start == -1L)
			throw new IllegalStateException("Timer not started");

		if (this.stop == -1L)
			return System.currentTimeMillis() - this.start;
		else
			return this.stop - this.start;
	}
}
