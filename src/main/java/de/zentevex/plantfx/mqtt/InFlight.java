/*
 * Counts messages and payload bytes in flight with atomic counters, so publishing threads can
 * reserve and return room without a lock. A sender reserves through tryAcquire before a message
 * goes out and returns the same byte count through release once it completes; both calls also
 * reach the parent, so every connection's traffic also counts against the one static process-wide
 * instance. Counters may run past a limit for a moment between the increment and the rollback of a
 * refused request.
 */
package de.zentevex.plantfx.mqtt;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A limit on the messages in flight: a count and the payload bytes they
 * occupy, asked for before a message goes out.
 *
 * <p>Messages at QoS 1 or 2 get twice the limits of QoS 0 messages. A
 * message that finds nothing else in flight gets through alone, however big.
 *
 * <p>A limit may charge a parent as well; every connection charges against
 * its own limit and the process's, so the load cannot take the whole heap.
 */
final class InFlight {

    /** The process-wide message limit across all connections. */
    static final int PROCESS_MESSAGES = 200_000;

    /** The shared process-wide limit that every connection also charges against. */
    private static final InFlight PROCESS =
            new InFlight(PROCESS_MESSAGES, processBytes(Runtime.getRuntime().maxMemory()), null);

    private final int maxMessages;
    private final long maxBytes;
    private final AtomicInteger messages = new AtomicInteger();
    private final AtomicLong bytes = new AtomicLong();
    private final InFlight parent;

    InFlight(int maxMessages, long maxBytes) {
        this(maxMessages, maxBytes, null);
    }

    InFlight(int maxMessages, long maxBytes, InFlight parent) {
        this.maxMessages = maxMessages;
        this.maxBytes = maxBytes;
        this.parent = parent;
    }

    /** The process-wide limit. */
    static InFlight process() {
        return PROCESS;
    }

    /** The process payload limit: a quarter of the heap, at most 512 MiB. */
    static long processBytes(long maxMemory) {
        // A 1 GiB heap gives 256 MiB; any heap of 2 GiB or more gives the 512 MiB cap.
        return Math.min(maxMemory / 4, 512L << 20);
    }

    /** Asks for room for a message of the given payload size at the given QoS; false means it will not go out. */
    boolean tryAcquire(int payloadBytes, int qos) {
        // Counters are raised first and checked after, so concurrent callers each see the others'
        // reservations. With 10000 messages allowed, a QoS 1 message passes while the count stays
        // at or below 20000.
        int factor = qos == 0 ? 1 : 2;
        int m = messages.incrementAndGet();
        long b = bytes.addAndGet(payloadBytes);
        // A limit with nothing else in flight admits one message, however big.
        boolean alone = m == 1;
        if (!alone && (m > factor * maxMessages || b > factor * maxBytes)) {
            releaseHere(payloadBytes);
            return false;
        }
        // The parent is always asked at QoS 0, so the process limits are not doubled; if it
        // refuses, only this level is rolled back, since the parent has undone its own charge.
        if (parent != null && !parent.tryAcquire(payloadBytes, 0)) {
            releaseHere(payloadBytes);
            return false;
        }
        return true;
    }

    /** Charges a message without checking the limits, here and at the parent. */
    void forceAcquire(int payloadBytes) {
        // Charges a message without checking any limit, so the counts can exceed the limits.
        messages.incrementAndGet();
        bytes.addAndGet(payloadBytes);
        if (parent != null) {
            parent.forceAcquire(payloadBytes);
        }
    }

    void release(int payloadBytes) {
        releaseHere(payloadBytes);
        if (parent != null) {
            parent.release(payloadBytes);
        }
    }

    /**
     * Undoes a charge at this level only, for rollbacks where the parent was never charged or has
     * already undone its own.
     */
    private void releaseHere(int payloadBytes) {
        bytes.addAndGet(-payloadBytes);
        messages.decrementAndGet();
    }

    int messages() {
        return messages.get();
    }

    long bytes() {
        return bytes.get();
    }
}
