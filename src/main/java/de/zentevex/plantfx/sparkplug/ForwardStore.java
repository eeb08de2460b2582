/*
 * Buffers the values of one edge node per scope, in rings of parallel arrays, until they can be
 * replayed. add enforces the count limit, the byte limit and an optional shared Budget by evicting
 * the globally oldest value, which is the head with the lowest timestamp across all scopes. A
 * drain step calls peek to copy the head of the oldest eligible scope into a Batch, then remove
 * (counted as replayed) or discard (counted as dropped). Primitive values are stored as raw bits
 * with their wrapper class as a marker in refs, while strings and byte arrays are held by
 * reference. The counters keep added == replayed + dropped + size.
 */
package de.zentevex.plantfx.sparkplug;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Store and forward: values of an edge node are kept while they cannot be
 * published, to be replayed later with their original timestamps.
 *
 * <p>Not thread-safe. Bounded twice over, so that a failing link cannot eat up
 * the heap: by the number of values and by the number of bytes (text and
 * byte-array values can be large, numeric ones cost almost nothing). When one
 * of the limits would be exceeded, the oldest stored value is dropped, exactly
 * as in a ring buffer.
 *
 * <p>The bytes held by all edge nodes together may not exceed the {@link Budget}
 * of the process.
 */
public final class ForwardStore {

    /** Default bytes limit of one store: 16 MiB. */
    public static final long DEFAULT_BYTE_LIMIT = 16L << 20;

    /** Conservative memory cost of one stored value: its slots in the four
     *  parallel arrays, plus some slack for the rings still below capacity. */
    public static final long VALUE_BYTES = 48;

    private static final System.Logger LOG = System.getLogger(ForwardStore.class.getName());

    /**
     * The shared accounting across all edge nodes ({@link #process}), or one
     * for one's own tests, so that tests do not influence each other through a
     * global object. All bytes held by all stores together.
     */
    public static final class Budget {

        /**
         * Created when the class initialises, sized from the JVM's maximum heap at that moment.
         */
        private static final Budget PROCESS = new Budget(processBytes(Runtime.getRuntime().maxMemory()));

        private final long max;
        /**
         * Shared by all stores, possibly on different threads, hence atomic counters.
         */
        private final AtomicLong used = new AtomicLong();
        private final AtomicLong overruns = new AtomicLong();
        /**
         * Makes sure the warning is logged at most once per budget.
         */
        private final AtomicBoolean warned = new AtomicBoolean();

        public Budget(long max) {
            this.max = max;
        }

        /** The one budget shared by all edge nodes of the process. */
        public static Budget process() {
            return PROCESS;
        }

        /** A quarter of the maximum heap; -Xmx10g therefore gives 2.5 GB,
         *  -Xmx3g 768 MB, for store and forward. */
        static long processBytes(long maxMemory) {
            return maxMemory / 4;
        }

        public long max() {
            return max;
        }

        public long used() {
            return used.get();
        }

        /** How often a single store had to let values be dropped because of
         *  this budget. */
        public long overruns() {
            return overruns.get();
        }

        private boolean tryAcquire(long bytes) {
            // Adds first and undoes it on failure. Example: max 100, used 90, request 20 gives
            // 110, which is above max, so used goes back to 90 and the call returns false.
            if (used.addAndGet(bytes) <= max) {
                return true;
            }
            used.addAndGet(-bytes);
            return false;
        }

        private void release(long bytes) {
            used.addAndGet(-bytes);
        }

        /** Counts an overrun; warns once per budget. */
        private void overrun() {
            overruns.incrementAndGet();
            if (warned.compareAndSet(false, true)) {
                // max >> 20 converts bytes to MiB; a budget of 805306368 bytes prints 768.
                LOG.log(System.Logger.Level.WARNING, "store and forward of all edge nodes reached its budget of "
                        + (max >> 20) + " MiB (a quarter of the heap); edge nodes drop their oldest stored values"
                        + " (PLANTFX_OPTS=-Xmx... gives more room)");
            }
        }
    }

    /** Counters of the store: held, ever added, dropped and replayed values. */
    public record Stats(int size, long added, long dropped, long replayed) {}

    /** Stands for null, so that null values in the refs arrays mean "slot empty". */
    private static final Object NULL = new Object();

    /** One ring per scope: scope 0 is NDATA, scope 1+d is DDATA of device d. */
    private final Ring[] rings;
    /**
     * Limits the total count across all scopes, not per scope.
     */
    private final int limit;
    private final long byteLimit;
    /**
     * Not final because close() sets it to null, after which nothing is charged any more.
     */
    private Budget budget;
    /**
     * Total count over all rings; each ring also keeps its own size.
     */
    private int size;
    /**
     * Sum of cost(value) of the held values, without the VALUE_BYTES overhead.
     */
    private long bytes;
    private long added;
    private long dropped;
    private long replayed;

    /** A copy of the oldest values of one scope, ready to drain. */
    public static final class Batch {

        /**
         * scope - 1, so NDATA batches report -1, the same device number add() expects for NDATA.
         */
        private final int device;
        private final int size;
        private final int[] metrics;
        private final long[] timestamps;
        private final long[] bits;
        private final Object[] refs;

        private Batch(int device, int size, int[] metrics, long[] timestamps, long[] bits, Object[] refs) {
            this.device = device;
            this.size = size;
            this.metrics = metrics;
            this.timestamps = timestamps;
            this.bits = bits;
            this.refs = refs;
        }

        public int device() {
            return device;
        }

        public int size() {
            return size;
        }

        public int metric(int i) {
            return metrics[i];
        }

        public long timestamp(int i) {
            return timestamps[i];
        }

        public Object value(int i) {
            // Decodes on every call, so numeric values come back as newly boxed objects.
            return decode(bits[i], refs[i]);
        }
    }

    /** One scope's values as parallel arrays, ring-shaped: {@code head..head+size} mod capacity. */
    private static final class Ring {

        /**
         * Starts empty; grow() allocates on the first add.
         */
        int[] metrics = {};
        long[] timestamps = {};
        long[] bits = {};
        Object[] refs = {};
        int head;
        int size;

        /**
         * Frees the arrays once a ring empties; take() calls it only when size is already 0.
         */
        void release() {
            metrics = new int[0];
            timestamps = new long[0];
            bits = new long[0];
            refs = new Object[0];
            head = 0;
        }

        int at(int i) {
            // Valid only while the arrays are non-empty; otherwise the modulo would divide by
            // zero.
            return (head + i) % metrics.length;
        }

        void grow(int max) {
            // Doubles the capacity, capped at max but never below 16. Example: length 0 gives 16,
            // then 32; with limit 10 the first capacity is still 16.
            int capacity = Math.max(16, Math.min(max, metrics.length * 2));
            var m = new int[capacity];
            var t = new long[capacity];
            var b = new long[capacity];
            var r = new Object[capacity];
            // Copies in logical order, which unrolls the ring so that head can restart at 0.
            for (int i = 0; i < size; i++) {
                int from = at(i);
                m[i] = metrics[from];
                t[i] = timestamps[from];
                b[i] = bits[from];
                r[i] = refs[from];
            }
            metrics = m;
            timestamps = t;
            bits = b;
            refs = r;
            head = 0;
        }
    }

    /**
     * @param scopes    1 + the number of devices of the node
     * @param limit     maximum number of stored values; 0 disables store and forward
     * @param byteLimit maximum number of bytes of all stored values
     */
    public ForwardStore(int scopes, int limit, long byteLimit) {
        this(scopes, limit, byteLimit, null);
    }

    /** @param budget the bytes shared with all other stores, or null */
    public ForwardStore(int scopes, int limit, long byteLimit, Budget budget) {
        // Only the limits are checked; scopes is used as given.
        if (limit < 0 || byteLimit < 0) {
            throw new IllegalArgumentException("limits must not be negative");
        }
        this.rings = new Ring[scopes];
        Arrays.setAll(rings, i -> new Ring());
        this.limit = limit;
        this.byteLimit = byteLimit;
        this.budget = budget;
    }

    /**
     * Returns the held bytes to the {@link Budget}, so that they no longer
     * count against the other stores. Idempotent.
     */
    public void close() {
        // Gives back size*VALUE_BYTES + bytes. Nulling the budget makes a second call a no-op, and
        // later adds are no longer charged.
        if (budget != null) {
            budget.release(memory());
            budget = null;
        }
    }

    /**
     * Stores one value - bounded twice over, so that a failing link cannot eat
     * up the heap. Values larger than the bytes limit are not stored, but they
     * are still counted against {@code dropped} - otherwise
     * {@code added == replayed + dropped + size} stops balancing.
     *
     * @return the number of lost values - stored ones against the limits (the
     *         oldest are dropped), plus 1 if the value itself did not fit
     */
    public int add(int device, int metric, long timestamp, Object value) {
        // An unsupported type is rejected here, before anything is counted, evicted or charged.
        Object ref = ref(value);
        // Counted before the limit checks, so values rejected there also enter the balance.
        added++;
        long cost = cost(value);
        // With store and forward disabled, or with a value larger than the whole byte limit, only
        // the new value is lost and nothing is evicted.
        if (limit == 0 || cost > byteLimit) {
            dropped++;
            return 1;
        }
        int gone = 0;
        // Evicts the oldest value of any scope, not only of this device. Example: with limit 3 and
        // 3 values held, one is evicted. The loop ends because cost <= byteLimit and an empty
        // store has 0 bytes.
        while (size >= limit || bytes + cost > byteLimit) {
            dropOldest();
            gone++;
        }
        // One overrun is counted per add. Then this store's own oldest values are evicted until
        // the shared budget admits the new value; if the store runs empty first, the evicted
        // values and the new one all count as dropped.
        if (budget != null && !budget.tryAcquire(VALUE_BYTES + cost)) {
            budget.overrun();
            do {
                if (size == 0) {
                    dropped += gone + 1;
                    return gone + 1;
                }
                dropOldest();
                gone++;
            } while (!budget.tryAcquire(VALUE_BYTES + cost));
        }
        // Scope 0 is NDATA, which callers address as device -1.
        var r = rings[device + 1];
        // A full ring grows; limit is the cap on its capacity.
        if (r.size == r.metrics.length) {
            r.grow(limit);
        }
        int at = r.at(r.size);
        r.metrics[at] = metric;
        r.timestamps[at] = timestamp;
        r.bits[at] = bits(value);
        r.refs[at] = ref;
        r.size++;
        size++;
        bytes += cost;
        // The evicted values are added to dropped only now, on the success path; the early returns
        // above add them themselves.
        dropped += gone;
        return gone;
    }

    /** Up to {@code max} values of the scope holding the oldest one, or null if empty. */
    public Batch peek(int max) {
        return peek(max, null);
    }

    /**
     * As {@link #peek(int)}, but scopes whose device is marked held are not
     * chosen; NDATA always is.
     */
    public Batch peek(int max, boolean[] held) {
        // Chooses the eligible scope whose head has the lowest timestamp.
        int scope = oldest(held);
        if (scope < 0) {
            return null;
        }
        var r = rings[scope];
        // The batch holds at most max values and never more than the ring holds.
        int n = Math.min(max, r.size);
        var m = new int[n];
        var t = new long[n];
        var b = new long[n];
        var refs = new Object[n];
        for (int i = 0; i < n; i++) {
            int at = r.at(i);
            m[i] = r.metrics[at];
            t[i] = r.timestamps[at];
            b[i] = r.bits[at];
            refs[i] = r.refs[at];
        }
        return new Batch(scope - 1, n, m, t, b, refs);
    }

    /** Removes the batch from the store, counted as replayed. */
    public void remove(Batch batch) {
        // Takes batch.size values from the head of that ring without comparing them, so the batch
        // must still be the head of the ring when it is removed.
        var r = rings[batch.device + 1];
        for (int i = 0; i < batch.size; i++) {
            take(r);
        }
        replayed += batch.size;
    }

    /** Removes the batch from the store, counted as dropped. */
    public void discard(Batch batch) {
        // Reuses remove(), then moves the count from replayed to dropped so the balance still
        // holds.
        remove(batch);
        replayed -= batch.size;
        dropped += batch.size;
    }

    public int size() {
        return size;
    }

    /** The lengths of the String and byte[] values held. */
    public long bytes() {
        return bytes;
    }

    public long added() {
        return added;
    }

    public long dropped() {
        return dropped;
    }

    public Stats stats() {
        return new Stats(size, added, dropped, replayed);
    }

    private void dropOldest() {
        // Every scope is eligible here; this is only called while size > 0, so oldest() finds a
        // scope.
        take(rings[oldest(null)]);
    }

    /**
     * The non-empty scope whose head has the lowest timestamp; ties go to the
     * lower scope. A held device scope (index d+1 of held[d]) does not take
     * part; NDATA (scope 0) always does. -1 if nothing is eligible.
     */
    private int oldest(boolean[] held) {
        int best = -1;
        long when = Long.MAX_VALUE;
        for (int i = 0; i < rings.length; i++) {
            var r = rings[i];
            // Device d is held in held[d], which guards scope d+1; scope 0 ignores held.
            if (r.size > 0 && (held == null || i == 0 || !held[i - 1])) {
                // The strict < keeps the lower scope on ties. Example: heads at 100 in scope 0 and
                // scope 2 pick scope 0.
                if (best < 0 || r.timestamps[r.head] < when) {
                    best = i;
                    when = r.timestamps[r.head];
                }
            }
        }
        return best;
    }

    /** Everything this store charges the {@link Budget}. */
    private long memory() {
        // Example: 10 values holding 200 characters in total give 10*48 + 200 = 680 bytes.
        return size * VALUE_BYTES + bytes;
    }

    /** Removes the head value of the ring and gives its bytes back. */
    private void take(Ring r) {
        // Recomputes the cost from the stored value, so it matches what add() charged.
        long cost = cost(decode(r.bits[r.head], r.refs[r.head]));
        bytes -= cost;
        if (budget != null) {
            budget.release(VALUE_BYTES + cost);
        }
        // Clears the reference so that string and byte-array values can be collected; the numeric
        // slots keep stale bits.
        r.refs[r.head] = null;
        r.head = (r.head + 1) % r.metrics.length;
        r.size--;
        size--;
        // An emptied ring drops its arrays, and the next add grows it back to 16.
        if (r.size == 0) {
            r.release();
        }
    }

    /* the lengths of String and byte[] values stand for their footprint, sufficiently precise here */
    private static long cost(Object value) {
        return switch (value) {
        // Counts String characters, not encoded bytes.
        case String s -> s.length();
        case byte[] b -> b.length;
        case null, default -> 0;
        };
    }

    private static long bits(Object value) {
        return switch (value) {
        case Double d -> Double.doubleToRawLongBits(d);
        // The int bits are sign-extended into the long; decode() casts back to int, which restores
        // them exactly.
        case Float f -> Float.floatToRawIntBits(f);
        case Long l -> l;
        // Sign-extended as well and restored by the int cast in decode().
        case Integer i -> i;
        case Boolean b -> b ? 1 : 0;
        // null and String or byte[] values keep no bits; ref() carries them.
        case null, default -> 0;
        };
    }

    /** The type marker of a primitive value, or the value itself for String and byte[]. */
    private static Object ref(Object value) {
        return switch (value) {
        case null -> NULL;
        case Double d -> Double.class;
        case Float f -> Float.class;
        case Long l -> Long.class;
        case Integer i -> Integer.class;
        case Boolean b -> Boolean.class;
        case String s -> s;
        case byte[] b -> b;
        // Any type other than these Java types is rejected.
        default -> throw new IllegalArgumentException("no Sparkplug value: " + value.getClass());
        };
    }

    private static Object decode(long bits, Object ref) {
        // Identity comparisons against the NULL sentinel and the class markers; a stored String or
        // byte[] never matches them.
        if (ref == NULL) {
            return null;
        }
        if (ref == Double.class) {
            return Double.longBitsToDouble(bits);
        }
        if (ref == Float.class) {
            return Float.intBitsToFloat((int) bits);
        }
        if (ref == Long.class) {
            return bits;
        }
        if (ref == Integer.class) {
            return (int) bits;
        }
        if (ref == Boolean.class) {
            return bits != 0;
        }
        // String and byte[] values come back as the very reference that was stored.
        return ref;
    }
}
