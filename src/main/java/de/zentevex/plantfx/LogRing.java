/*
 * Keeps the newest CAPACITY gated lines in memory under the instance lock. Sequence numbers start
 * at 1 and rise by one per add, so since(0) returns everything still held. Clients poll since(n)
 * and pass the largest seq they received next time.
 */
package de.zentevex.plantfx;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A bounded ring buffer of the log lines that passed the gate in {@link LogFinder}. Every line gets a
 * sequence number; a client asks for "everything after N" and keeps the newest number it saw.
 */
public final class LogRing {

	/** One buffered log line. */
	public record LogLine(long seq, Instant at, String level, String logger, String message) { }

	/** Bounded history; anything older is dropped. */
	static final int CAPACITY = 1_000;

	private static final LogRing INSTANCE = new LogRing();

	/**
	 * One slot more than CAPACITY, because add appends before it trims.
	 */
	private final ArrayDeque<LogLine> lines = new ArrayDeque<>(CAPACITY + 1);
	private long next = 1;

	LogRing() { }

	public static LogRing get() {
		return INSTANCE;
	}

	/** Appends one line; the oldest falls off the ring once full. */
	public synchronized void add(Instant at, String level, String logger, String message) {
		lines.addLast(new LogLine(next++, at, level, logger, message));
		// After add returns, the size never exceeds CAPACITY. The 1001st add drops the line with
		// seq 1.
		if (lines.size() > CAPACITY) {
			lines.removeFirst();
		}
	}

	/** Every line with a sequence number above {@code since}, oldest first. */
	public synchronized List<LogLine> since(long since) {
		// A fresh list, so callers may change it. If since is older than the oldest line held, the
		// whole buffer comes back with no sign of the dropped lines.
		List<LogLine> out = new ArrayList<>();
		for (LogLine l : lines) {
			if (l.seq() > since) {
				out.add(l);
			}
		}
		return out;
	}
}
