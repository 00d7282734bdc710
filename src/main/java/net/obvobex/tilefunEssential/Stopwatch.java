/*
 * Accumulating stopwatch: start records a nanoTime mark and stop adds the span since it to
 * elapsedNanos, so successive start/stop pairs sum their spans. While running, reads add the live
 * span.
 */
package net.obvobex.tilefunEssential;

import java.util.Formatter;

public final class Stopwatch {
	private long elapsedNanos = 0, startTime = 0;
	private boolean running = false;
	private static StringBuilder buffer = new StringBuilder("hhh:mm:ss"); 
	
	public void start() {
		if (!running)
			startTime = System.nanoTime();

		running = true;
	}
	
	/* in milliseconds */
	public void setElapsedMillis(long timeMillis) {
		elapsedNanos = timeMillis*1000000;
	}
	
	public void stop() {
		if (running)
			elapsedNanos+= System.nanoTime()-startTime;
		
		running = false;
	}
	
	public void reset() {
		elapsedNanos = startTime = 0;
		running = false;
	}
	
	public long getElapsedMillis() {
		if (running)
			return (elapsedNanos+(System.nanoTime()-startTime))/1000000;
		else
			return elapsedNanos/1000000;
	}
	
	/**
	 * Reuses one static buffer and returns a copy of its text. Hours are not wrapped: 3725000 ms
	 * gives 01:02:05.
	 */
	public static String formatDuration(long millis) {
		buffer.setLength(0);
		Formatter formatter = new Formatter(buffer);
		formatter.format("%02d:%02d:%02d", millis / 3600000L, millis / 60000L % 60L, millis / 1000L % 60L);
		formatter.close();
		return buffer.toString();
	}
	
	public String getFormattedTime() {
		return formatDuration(getElapsedMillis());
	}
}
