/*
 * Parses and formats timespans in one short grammar: a whole number followed by a unit suffix.
 * parse and format are paired so that a formatted value parses back, with format picking the
 * largest whole unit.
 */
package de.zentevex.plantfx.env;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The one timespan grammar of the environment: {@code 500ms}, {@code 30s},
 * {@code 15m}, {@code 2h}, {@code 1d}.
 */
public final class Durations {

    /**
     * At most nine digits, so Long.parseLong never overflows. Whitespace may sit between number
     * and unit, and units are case-sensitive; signs and fractions never match.
     */
    private static final Pattern DURATION = Pattern.compile("(\\d{1,9})\\s*(ms|s|m|h|d)");

    private Durations() {
    }

    /** The duration of {@code text}, or {@code null} when it is not one. */
    public static Duration parse(String text) {
        // matches() must cover the whole trimmed text, so "30s later" gives null; a null text
        // throws instead.
        var matcher = DURATION.matcher(text.trim());
        if (!matcher.matches()) {
            return null;
        }
        var amount = Long.parseLong(matcher.group(1));
        return switch (matcher.group(2)) {
            case "ms" -> Duration.ofMillis(amount);
            case "s" -> Duration.ofSeconds(amount);
            case "m" -> Duration.ofMinutes(amount);
            case "h" -> Duration.ofHours(amount);
            // The pattern admits only five units, so the default branch can only be "d".
            default -> Duration.ofDays(amount);
        };
    }

    /** The duration in the grammar's short form, using the largest unit that divides it evenly. */
    public static String format(Duration duration) {
        var millis = duration.toMillis();
        // Any millisecond remainder keeps milliseconds: 90500 ms gives "90500ms". Precision below
        // a millisecond is dropped by toMillis.
        if (millis % 1000 != 0) {
            return millis + "ms";
        }
        var seconds = millis / 1000;
        // Days are tried first so the largest unit wins: 7200000 ms is 7200 s, not whole days, but
        // 7200 % 3600 is 0, giving "2h". A zero duration falls through every guard to "0s".
        if (seconds != 0 && seconds % 86400 == 0) {
            return seconds / 86400 + "d";
        }
        if (seconds != 0 && seconds % 3600 == 0) {
            return seconds / 3600 + "h";
        }
        if (seconds != 0 && seconds % 60 == 0) {
            return seconds / 60 + "m";
        }
        return seconds + "s";
    }
}
