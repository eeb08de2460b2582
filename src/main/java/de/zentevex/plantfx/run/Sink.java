/*
 * Defines the scheduler's per-batch contract, due per tag and then one flush, plus a combinator
 * that joins two sinks into one.
 */
package de.zentevex.plantfx.run;

import de.zentevex.plantfx.plant.Tag;

import java.time.Instant;

/**
 * Receives due-events from the scheduler.
 */
public interface Sink {

	/** Called for every tag due in the current batch. */
	void due(Tag tag, Instant sim);

	/** Called once after each batch's events. Sinks that deliver per event ignore it. */
	default void flush() {}

	/** One sink feeding both, or just the other when one of them is {@code null}. */
	static Sink both(Sink a, Sink b) {
		// Two nulls give null; the joined sink calls a before b, for due and for flush alike.
		return a == null ? b : b == null ? a : new Sink() {
			@Override public void due(Tag tag, Instant sim) {
				a.due(tag, sim);
				b.due(tag, sim);
			}
			@Override public void flush() {
				a.flush();
				b.flush();
			}
		};
	}
}
