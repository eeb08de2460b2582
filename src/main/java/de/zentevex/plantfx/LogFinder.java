/*
 * Hands out a System.Logger per name that forwards each line to Log and, for lines that pass the
 * gate, to LogRing. Each logger keeps only its name and ignores the module and resource bundle.
 * Both log overloads call Log.log, which checks the gate itself, and then ring(), which checks it
 * again before buffering. The parameterised overload formats the message first, so the sink and
 * the ring get the same text.
 */
package de.zentevex.plantfx;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.ResourceBundle;

/**
 * A {@link System.LoggerFinder} that routes every {@link System.Logger} call into {@link Log} and,
 * for lines that pass the gate ({@link Log#enabled}), into the {@link LogRing}.
 */
public final class LogFinder extends System.LoggerFinder {

	@Override
	public System.Logger getLogger(String name, Module module) {
		// A new record on every call; records with the same name compare equal.
		return new Sink(name);
	}

	private record Sink(String name) implements System.Logger {

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isLoggable(System.Logger.Level level) {
			return Log.enabled(name, level);
		}

		@Override
		public void log(System.Logger.Level level, ResourceBundle bundle, String msg, Throwable thrown) {
			Log.log(name, level, msg, thrown);
			ring(level, msg, thrown);
		}

		/** Every gated line also goes into the {@link LogRing} buffer. */
		private void ring(System.Logger.Level level, String msg, Throwable thrown) {
			// Same check as Log.log, so the ring holds exactly the lines that were written.
			if (Log.enabled(name, level)) {
				String text = msg == null ? "" : msg;
				if (thrown != null) {
					// Example: "start failed (IOException: disk full)".
					text += " (" + thrown.getClass().getSimpleName()
							+ (thrown.getMessage() == null ? "" : ": " + thrown.getMessage()) + ")";
				}
				LogRing.get().add(Instant.now(),
						level == System.Logger.Level.WARNING ? "WARN" : level.name(), name, text);
			}
		}

		@Override
		public void log(System.Logger.Level level, ResourceBundle bundle, String format, Object... params) {
			String msg = format;
			// With no params, format passes through unchanged, so braces in a plain message are
			// not interpreted. "{0} of {1}" with 3 and 5 becomes "3 of 5".
			if (params != null && params.length > 0 && format != null) {
				try {
					msg = MessageFormat.format(format, params);
				}
				catch (IllegalArgumentException e) {
					msg = format; // a bad format string must not lose the line
				}
			}
			Log.log(name, level, msg, null);
			ring(level, msg, null);
		}
	}
}
