/*
 * Carries simulated tag values into OPC UA variable nodes while keeping the node writes off the
 * simulation thread. due records the latest simulated instant per tag in a concurrent map, and
 * flush wakes a daemon worker through a semaphore. For each queued tag the worker either applies
 * the active fault mode or samples fresh values and sets them with source and server timestamps.
 * The namespace and the fault source can be swapped at any time through volatile fields, and close
 * stops the worker.
 */
package de.zentevex.plantfx.opcua;

import de.zentevex.plantfx.faults.OpcUaFaults;
import de.zentevex.plantfx.json.JsonPayloads;
import de.zentevex.plantfx.plant.Kind;
import de.zentevex.plantfx.plant.Tag;
import de.zentevex.plantfx.run.Sink;
import de.zentevex.plantfx.sparkplug.MetricCatalog;
import de.zentevex.plantfx.sparkplug.MetricSampler;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.lang.System.Logger.Level;
import java.lang.System.Logger;

import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * Pushes tag values into the variables of a {@link PlantNamespace}, through the SDK's own {@code setValue}.
 *
 * <p>{@link Sink#due} is called on the simulation thread and only stores the latest simulated time per tag
 * (a tag due twice before a flush costs one set); a worker thread writes the stored values.
 */
public final class OpcUaSink implements Sink, AutoCloseable {

    private static final Logger LOG = System.getLogger(OpcUaSink.class.getName());
    private static final StatusCode UNCERTAIN = StatusCode.of(0x40930000L); // uncertain reading
    private static final StatusCode BAD = StatusCode.of(0x80050000L);       // Bad_CommunicationError
    private static final StatusCode LAST_USABLE = StatusCode.of(0x40900000L); // Uncertain_LastUsableValue

    private volatile PlantNamespace namespace;
    private final MetricSampler sampler;
    /**
     * Holds only the newest simulated time per tag; a later due for the same tag overwrites the
     * earlier entry.
     */
    private final Map<Tag, Instant> pending = new ConcurrentHashMap<>();
    /**
     * Starts with no permits; flush releases one only when none is available, so permits do not
     * pile up.
     */
    private final Semaphore wake = new Semaphore(0);
    /**
     * Counts individual variable writes, not tags.
     */
    private final AtomicLong updates = new AtomicLong();
    private final Thread worker;
    private volatile boolean running = true;
    private volatile OpcUaFaults faults;

    OpcUaSink(PlantNamespace namespace, MetricSampler sampler) {
        this.namespace = namespace;
        this.sampler = sampler;
        this.worker = new Thread(this::work, "plantfx-opcua");
        this.worker.setDaemon(true);
        this.worker.start();
    }

    @Override
    public void due(Tag tag, Instant sim) {
        // Tags without variables are never queued, so they never wake the worker.
        if (namespace.variables(tag).isEmpty()) return; // no variables for this tag
        pending.put(tag, sim);
    }

    @Override
    public void flush() {
        if (!pending.isEmpty() && wake.availablePermits() == 0) wake.release();
    }

    /** Queues every given tag once and wakes the worker, so each of their variables gets a value. */
    public void prime(Iterable<Tag> tags, Instant sim) {
        for (Tag tag : tags) due(tag, sim);
        flush();
    }

    public void faults(OpcUaFaults f) {
        this.faults = f;
    }

    void rebind(PlantNamespace ns) {
        this.namespace = ns;
    }

    public long updates() {
        return updates.get();
    }

    private void work() {
        while (running) {
            try {
                // The 200 ms timeout lets the loop re-check running and pick up entries even
                // without a flush; draining then swallows any surplus permits.
                wake.tryAcquire(200, TimeUnit.MILLISECONDS);
                wake.drainPermits();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // running is checked for each entry, so close cuts a long pass short.
            for (Iterator<Map.Entry<Tag, Instant>> it = pending.entrySet().iterator(); running && it.hasNext(); ) {
                Map.Entry<Tag, Instant> e = it.next();
                Tag tag = e.getKey();
                Instant sim = e.getValue();
                // Removes the entry only if it still holds this instant; if due stored a newer one
                // in the meantime, that one stays for the next pass.
                pending.remove(tag, sim);
                try {
                    set(tag, sim);
                } catch (RuntimeException ex) {
                    LOG.log(Level.WARNING, "OPC UA: no value for " + tag.path(), ex);
                }
            }
        }
    }

    private void set(Tag tag, Instant sim) {
        List<PlantNamespace.Variable> vars = namespace.variables(tag);
        // faults is read once, so the mode check and the writes use the same fault source.
        OpcUaFaults f = faults;
        OpcUaFaults.Mode mode = f == null ? null : f.modeOf(tag, sim);
        if (mode != null) {
            fault(vars, mode, sim);
            return;
        }
        List<MetricCatalog.Def> defs = new ArrayList<>(vars.size());
        for (PlantNamespace.Variable v : vars) defs.add(v.def());
        // values[i] belongs to vars.get(i), because defs is built in the same order.
        Object[] values = sampler.sample(tag, defs, sim);
        // Only readings can be marked uncertain; outside a fault, other kinds are always GOOD.
        StatusCode status = tag.kind() == Kind.READING && JsonPayloads.uncertain(tag, sim)
            ? UNCERTAIN : StatusCode.GOOD;
        DateTime source = new DateTime(sim);
        DateTime server = DateTime.now(); // OPC UA separates source (plant) from server (arrival) timestamps
        for (int i = 0; i < vars.size(); i++) {
            PlantNamespace.Variable v = vars.get(i);
            v.node().setValue(new DataValue(OpcUaValues.variant(v.def().type(), values[i]), status, source, server));
        }
        updates.addAndGet(vars.size());
    }

    private void fault(List<PlantNamespace.Variable> vars, OpcUaFaults.Mode mode, Instant sim) {
        // STALE also leaves the update count unchanged.
        if (mode == OpcUaFaults.Mode.STALE) return; // freeze = serve the last value, touch nothing
        DateTime now = DateTime.now();
        for (PlantNamespace.Variable v : vars) {
            DataValue last = v.node().getValue();
            UaVariableNode node = v.node();
            DataValue value = switch (mode) {
                // BAD drops the value and stamps the simulated time as its source time.
                case BAD -> new DataValue(Variant.NULL_VALUE, BAD, new DateTime(sim), now);
                // UNCERTAIN keeps the last value and its source time; only the status and the
                // server time change.
                case UNCERTAIN -> new DataValue(last.value(), LAST_USABLE, last.sourceTime(), now);
                // Any other mode re-stamps the last value as GOOD at the simulated time.
                default -> new DataValue(last.value(), StatusCode.GOOD, new DateTime(sim), now);
            };
            node.setValue(value);
        }
        updates.addAndGet(vars.size());
    }

    @Override
    public void close() {
        running = false;
        // The interrupt ends a wait in tryAcquire at once; the join waits at most two seconds, and
        // because the worker is a daemon, an overrun does not keep the JVM alive.
        worker.interrupt();
        try {
            worker.join(2_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
