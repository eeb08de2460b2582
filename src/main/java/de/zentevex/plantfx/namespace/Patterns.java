/*
 * Turns a topic pattern with {name} placeholders into concrete paths. placeholders() extracts the
 * names. iterate() picks a base and lazily writes each index as base-c digits, with the last
 * placeholder fastest. fill() replaces each placeholder with its name plus digit+1, and expand()
 * collects iterate's output into a list.
 */
package de.zentevex.plantfx.namespace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Concretization of namespace patterns ({@code .../{series}/{tag_id}}): every placeholder becomes its name followed
 * by a running number ({@code level} for an empty name, a {@code -} before the number if the name ends in a digit).
 * The placeholders are combined like the digits of a number: the last one counts fastest, the first one moves on
 * only after {@code base^(k-1)} topics.
 */
public final class Patterns {

    /**
     * Group 1 is the name between braces, possibly empty; names cannot contain '/', '{' or '}'.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^/{}]*)}");

    private Patterns() {
    }

    /** The placeholder levels of {@code pattern}; an empty list for a plain path. */
    public static List<String> placeholders(String pattern) {
        List<String> out = new ArrayList<>();
        Matcher m = PLACEHOLDER.matcher(pattern);
        while (m.find()) {
            out.add(m.group(1));
        }
        return out;
    }

    /**
     * The {@code n} concrete paths, each placeholder cyclic over a base chosen as the smallest {@code c} with
     * {@code c^k >= n} for {@code k} placeholders. The expansion is held in memory, so {@code n} above a million
     * concrete paths is refused.
     */
    public static List<String> expand(String pattern, long n) {
        if (n > 1_000_000) {
            throw new IllegalArgumentException("a pattern of " + n + " topics; at most 1000000");
        }
        // n of 0 or below still yields one path from iterate.
        List<String> out = new ArrayList<>((int) Math.max(1, n));
        for (String t : iterate(pattern, n)) out.add(t);
        return out;
    }

    /**
     * Like {@link #expand} but yields topics one at a time, without allocating the whole expansion. The set and
     * order are exactly those of {@link #expand}'s result for the same {@code n}; each iterator restarts
     * independently.
     */
    public static Iterable<String> iterate(String pattern, long n) {
        List<String> names = placeholders(pattern);
        int k = names.size();
        // A plain path or n of 1 or less gives exactly one path, with every placeholder numbered
        // 1.
        if (k == 0 || n <= 1) return List.of(k == 0 ? pattern : fill(pattern, names, new long[k]));
        // The floor of the k-th root is a starting guess, and the loop corrects floating-point
        // error. Example: n=10, k=2: 3 gives 9<10, so base 4.
        long c = Math.max(1, (long) Math.floor(Math.pow(n, 1.0 / k)));
        while (pow(c, k) < n) c++;
        long base = c;
        return () -> new Iterator<>() {
            long i;

            final long[] digits = new long[k];

            @Override
            public boolean hasNext() {
                return i < n;
            }

            @Override
            public String next() {
                if (i >= n) throw new NoSuchElementException();
                long rest = i++;
                // Example: base 4, i=6 gives digits [1,2], rendered as 2 and 3.
                for (int d = k - 1; d >= 0; d--) {
                    digits[d] = rest % base;
                    rest /= base;
                }
                return fill(pattern, names, digits);
            }
        };
    }

    /** {@code base^exp}, saturating at {@code Long.MAX_VALUE}. */
    private static long pow(long base, int exp) {
        long r = 1;
        for (int i = 0; i < exp; i++) {
            // A nonzero high half means the product exceeds 64 bits; the sign check catches
            // products past Long.MAX_VALUE.
            r = Math.multiplyHigh(r, base) != 0 ? Long.MAX_VALUE : r * base;
            if (r < 0) return Long.MAX_VALUE;
        }
        return r;
    }

    private static String fill(String pattern, List<String> names, long[] digits) {
        StringBuilder sb = new StringBuilder();
        Matcher m = PLACEHOLDER.matcher(pattern);
        int i = 0;
        while (m.find()) {
            String name = names.get(i).isEmpty() ? "level" : names.get(i);
            // Examples for digit 0: {series} gives "series1", {tag2} gives "tag2-1", {} gives
            // "level1".
            String sep = Character.isDigit(name.charAt(name.length() - 1)) ? "-" : "";
            // Quoting keeps '$' or '\' in names from being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(name + sep + (digits[i] + 1)));
            i++;
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
