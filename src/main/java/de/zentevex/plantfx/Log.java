/*
 * Writes every log line and structured event in one process-wide format to one stream. log() drops
 * lines that fail the gate in enabled() and gathers the logger name and error as fields. event()
 * skips the gate and puts the event kind first. Both end in emit(), which stamps the time, maps
 * the level name and writes either a JSON object or a single text line. configure() and emit()
 * both lock the class, so a line never pairs a new format with an old sink.
 */
package de.zentevex.plantfx;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The simulator's one log sink.
 *
 * <p>Both the {@link System.LoggerFinder} ({@link LogFinder}) and the
 * {@link org.slf4j.spi.SLF4JServiceProvider} ({@link LogSlf4jProvider}) funnel into the same
 * {@link #log} method here, so the whole process writes in one format: either text lines, or one
 * JSON object per line. Events ({@link #event}) are written as INFO without passing the level gate.
 */
public final class Log {

	/** How log lines are rendered. */
	public enum Format {
		/** {@code <instant> INFO  message key=value ...} */
		TEXT,
		/** One JSON object per line: {@code {"time":...,"level":...,"message":...,fields...}} */
		JSON;

		/** Case-insensitive parse; throws on anything else. */
		public static Format parse(String s) {
			// Locale.ROOT makes "json" parse the same under any default locale. Unknown names make
			// valueOf throw IllegalArgumentException, and a null string throws
			// NullPointerException.
			return valueOf(s.toUpperCase(Locale.ROOT));
		}
	}

	/**
	 * One shared mapper, used only inside emit under the class lock.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * Volatile, and written together with format only in configure.
	 */
	private static volatile PrintStream sink = System.err;
	private static volatile Format format = Format.TEXT;

	private Log() { }

	/** Switch format and output stream. */
	public static synchronized void configure(Format f, PrintStream out) {
		format = f;
		sink = out;
	}

	/** Back to defaults (TEXT on stderr). */
	public static synchronized void reset() {
		configure(Format.TEXT, System.err);
	}

	/**
	 * Whether a line at {@code level} from {@code logger} passes the severity gate. This process's own
	 * loggers ({@code de.zentevex.plantfx} and below) are gated at {@link System.Logger.Level#INFO},
	 * all other callers at {@link System.Logger.Level#WARNING}; {@code OFF} never passes.
	 */
	static boolean enabled(String logger, System.Logger.Level level) {
		if (level == System.Logger.Level.OFF) {
			return false;
		}
		// The trailing dot keeps a name that merely starts with the same letters out of the
		// own-package group. A null logger counts as foreign. Example: an own logger at DEBUG is
		// dropped, a foreign one at INFO is dropped, and a foreign one at WARNING passes.
		int min = logger != null && (logger.equals(OWN_PACKAGE) || logger.startsWith(OWN_PACKAGE + "."))
				? System.Logger.Level.INFO.getSeverity()
				: System.Logger.Level.WARNING.getSeverity();
		return level.getSeverity() >= min;
	}

	/**
	 * A compile-time constant, so using it in enabled() above its declaration is fine.
	 */
	private static final String OWN_PACKAGE = "de.zentevex.plantfx";

	/** A plain log line from a logger call site. */
	public static void log(String logger, System.Logger.Level level, String message, Throwable error) {
		if (!enabled(logger, level)) {
			return;
		}
		// Insertion order is kept, so logger comes before error in the JSON output.
		Map<String, Object> fields = new LinkedHashMap<>();
		if (logger != null) {
			fields.put("logger", logger);
		}
		if (error != null) {
			// Only the simple class name and message are written, never the stack trace.
			// IOException("disk full") becomes "IOException: disk full".
			fields.put("error", error.getClass().getSimpleName()
					+ (error.getMessage() == null ? "" : ": " + error.getMessage()));
		}
		emit(level, message, fields);
	}

	/** An event with structured fields — always emitted as INFO, regardless of the level gate. */
	public static void event(String kind, Map<String, Object> fields) {
		Map<String, Object> all = new LinkedHashMap<>();
		all.put("event", kind);
		// fields must not be null. A caller key named "event" overwrites the kind.
		all.putAll(fields);
		emit(System.Logger.Level.INFO, kind, all);
	}

	/** TEXT lines stay one line: embedded line breaks are written escaped. */
	private static String oneLine(String s) {
		if (s == null) {
			return "";
		}
		// A CRLF break becomes the four visible characters \r\n.
		return s.replace("\n", "\\n").replace("\r", "\\r");
	}

	private static synchronized void emit(System.Logger.Level level, String message, Map<String, Object> fields) {
		// Instant.toString gives an ISO-8601 UTC string with millisecond precision.
		String time = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS).toString();
		// WARNING is seven letters; WARN fits the five-wide column used for TEXT.
		String name = level == System.Logger.Level.WARNING ? "WARN" : level.name();
		PrintStream out = sink;
		if (format == Format.JSON) {
			Map<String, Object> line = new LinkedHashMap<>();
			line.put("time", time);
			line.put("level", name);
			line.put("message", message);
			// Fields named time, level or message replace the fixed values but keep their
			// position.
			line.putAll(fields);
			try {
				out.println(JSON.writeValueAsString(line));
			}
			catch (JsonProcessingException e) {
				// A broken log line must not take the process down with it.
				out.println("{\"time\":\"" + time + "\",\"level\":\"ERROR\",\"message\":\"cannot encode a log line\"}");
			}
		}
		else {
			// %-5s pads "INFO" to "INFO " so that messages line up.
			StringBuilder sb = new StringBuilder(time)
					.append(' ').append(String.format("%-5s", name)).append(' ').append(oneLine(message));
			fields.forEach((k, v) -> {
				// In TEXT the event kind already appears as the message, and the logger name is
				// not written.
				if (!k.equals("event") && !k.equals("logger")) {
					sb.append(' ').append(k).append('=').append(oneLine(String.valueOf(v)));
				}
			});
			out.println(sb);
		}
		// Flushing after each line makes it visible at once, even on a buffered stream.
		out.flush();
	}
}
