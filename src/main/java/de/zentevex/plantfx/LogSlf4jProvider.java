/*
 * Lets SLF4J calls share the same gate and output as the rest of the process. The factory caches
 * one SinkLogger per name. LegacyAbstractLogger checks the is…Enabled methods and then passes each
 * call to handleNormalizedLoggingCall. That method maps the level, fills in the placeholders and
 * hands the text to Log.log. Unlike LogFinder, these lines never reach LogRing. Markers are
 * accepted but never affect the output.
 */
package de.zentevex.plantfx;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.ILoggerFactory;
import org.slf4j.IMarkerFactory;
import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.helpers.NOPMDCAdapter;
import org.slf4j.spi.MDCAdapter;
import org.slf4j.spi.SLF4JServiceProvider;

/**
 * SLF4J backend that routes every record into this process's {@link Log} sink, like {@link LogFinder}
 * does for {@code System.Logger}. Level checks use the same gate ({@link Log#enabled}).
 */
public final class LogSlf4jProvider implements SLF4JServiceProvider {

	private final ConcurrentMap<String, Logger> loggers = new ConcurrentHashMap<>();
	private final IMarkerFactory markers = new BasicMarkerFactory();
	/**
	 * The no-op adapter discards put values, so MDC context never appears in log lines.
	 */
	private final MDCAdapter mdc = new NOPMDCAdapter();

	@Override
	public ILoggerFactory getLoggerFactory() {
		// computeIfAbsent gives concurrent callers asking for the same name the same logger
		// instance.
		return name -> loggers.computeIfAbsent(name, SinkLogger::new);
	}

	@Override
	public IMarkerFactory getMarkerFactory() {
		return markers;
	}

	@Override
	public MDCAdapter getMDCAdapter() {
		return mdc;
	}

	@Override
	public String getRequestedApiVersion() {
		return "2.0.99";
	}

	@Override
	public void initialize() {
		// All state is final; nothing to set up.
	}

	private static final class SinkLogger extends LegacyAbstractLogger {

		private static final long serialVersionUID = 1L;

		SinkLogger(String name) {
			this.name = name;
		}

		@Override
		public boolean isTraceEnabled() {
			// TRACE and DEBUG sit below INFO, the lowest gate minimum, so these always return
			// false and SLF4J skips the formatting work.
			return Log.enabled(name, System.Logger.Level.TRACE);
		}

		@Override
		public boolean isDebugEnabled() {
			return Log.enabled(name, System.Logger.Level.DEBUG);
		}

		@Override
		public boolean isInfoEnabled() {
			return Log.enabled(name, System.Logger.Level.INFO);
		}

		@Override
		public boolean isWarnEnabled() {
			return Log.enabled(name, System.Logger.Level.WARNING);
		}

		@Override
		public boolean isErrorEnabled() {
			return Log.enabled(name, System.Logger.Level.ERROR);
		}

		// The caller name is not used by this sink.
		@Override
		protected String getFullyQualifiedCallerName() {
			return null;
		}

		@Override
		protected void handleNormalizedLoggingCall(Level level, Marker marker, String msg, Object[] args, Throwable t) {
			// All five SLF4J levels are listed, so the switch needs no default branch.
			System.Logger.Level mapped = switch (level) {
				case ERROR -> System.Logger.Level.ERROR;
				case WARN -> System.Logger.Level.WARNING;
				case INFO -> System.Logger.Level.INFO;
				case DEBUG -> System.Logger.Level.DEBUG;
				case TRACE -> System.Logger.Level.TRACE;
			};
			// arrayFormat fills {} placeholders in order: "got {} items" with [3] becomes "got 3
			// items". The throwable travels separately as t.
			Log.log(name, mapped, MessageFormatter.arrayFormat(msg, args).getMessage(), t);
		}
	}
}
