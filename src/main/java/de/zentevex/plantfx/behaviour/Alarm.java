/*
 * Holds one alarm instance. The four-argument constructor builds a raised fault, and Severity
 * orders the grades from INFO up to CRITICAL.
 */
package de.zentevex.plantfx.behaviour;

import java.time.Instant;

/**
 * An active alarm. {@code since} is the simulated time the alarm became active; {@code preAlarm}
 * marks a pre-alarm rather than a raised fault.
 */
public record Alarm(String code, Severity severity, Instant since, String text, boolean preAlarm) {

	/** Constructor for raised faults; {@code preAlarm} is false. */
	public Alarm(String code, Severity severity, Instant since, String text) {
		this(code, severity, since, text, false);
	}

	public enum Severity {
		INFO, WARNING, ALARM, CRITICAL
	}
}
