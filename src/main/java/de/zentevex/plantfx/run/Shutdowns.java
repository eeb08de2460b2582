/*
 * Runs a simulation's close on a separate daemon thread and waits a bounded time for it, so a hung
 * close keeps neither the caller nor the JVM from exiting.
 */
package de.zentevex.plantfx.run;

import de.zentevex.plantfx.Log;

import java.time.Duration;

/**
 * Shutdown with a hard time limit.
 */
public final class Shutdowns {

	private Shutdowns() {}

	/**
	 * Closes {@code sim} on a daemon thread and waits at most {@code limit} for it to finish.
	 *
	 * <p>A daemon thread because the point is to be able to give up on it. Returns whether the close
	 * finished in time, so callers can report it instead of hanging in silence.
	 */
	public static boolean closeWithin(Simulation sim, Duration limit) {
		var closer = new Thread(() -> {
			try {
				sim.close();
			} catch (RuntimeException ex) {
				// A failing close is logged, and it still counts as finished in time if the thread
				// ends within the limit.
				Log.log("de.zentevex.plantfx", System.Logger.Level.ERROR, "closing the simulation failed", ex);
			}
		}, "plantfx-close");
		closer.setDaemon(true);
		closer.start();
		try {
			closer.join(Math.max(1L, limit.toMillis()));
		} catch (InterruptedException ex) {
			// Restores the interrupt flag; the closer thread keeps running on its own.
			Thread.currentThread().interrupt();
			return false;
		}
		if (closer.isAlive()) {
			Log.log("de.zentevex.plantfx", System.Logger.Level.ERROR, "closing the simulation took longer than "
					+ limit.toSeconds() + "s; giving up on it", null);
			return false;
		}
		return true;
	}
}
