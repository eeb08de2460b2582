/*
 * Serves and changes the per-site load knobs of one environment. get reports them from the running
 * simulation when the named environment is the one running, otherwise from the file. put validates
 * a change, keeps it as pending for the file, applies it to the live load control at once and
 * starts a debounce timer. The single writer thread then runs flush, which patches only the
 * changed sites' load values through LoadYaml; a failed write re-queues the changes with a growing
 * delay. Every method that touches the shared maps synchronizes on the instance, and close flushes
 * before it stops the thread.
 */
package de.zentevex.plantfx.ui;

import de.zentevex.plantfx.Log;
import de.zentevex.plantfx.env.Durations;
import de.zentevex.plantfx.env.EnvironmentLoader;
import de.zentevex.plantfx.env.SiteLoad;
import de.zentevex.plantfx.run.LoadControl;
import de.zentevex.plantfx.run.Simulation;
import de.zentevex.plantfx.run.TagScheduler;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The live load control: read the seven knobs of one site, change them, and write the change into
 * the environment file - debounced and last-writer-wins.
 */
final class LoadApi implements AutoCloseable {

    /** Quiet time after the last change. */
    static final long DEBOUNCE_MILLIS = 500;
    /** No pending write waits longer than this, even while changes keep arriving. */
    static final long MAX_WAIT_MILLIS = 2000;

    /**
     * The only body keys put accepts; "reason" is accepted here but stripped before anything is
     * merged or written.
     */
    private static final Set<String> KEYS = Set.of("factor", "profile", "jitter", "jitterEvery",
            "curve", "bursts", "ramp", "reason");

    private final Workspace ws;
    private final Session session;
    /**
     * One thread, so flushes of different files never overlap; daemon, so a pending timer never
     * keeps the JVM alive.
     */
    private final ScheduledExecutorService writer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "plantfx-ui-load");
        t.setDaemon(true);
        return t;
    });
    /** Pending changes, per file and site - only what the user changed, never the whole settings. */
    private final Map<String, Map<String, Map<String, Object>>> pending = new LinkedHashMap<>();
    /** The pending debounce timer, per file. */
    private final Map<String, ScheduledFuture<?>> timers = new LinkedHashMap<>();
    /** When the oldest pending change of the file came in - caps the wait of the debounce. */
    private final Map<String, Long> firstPending = new LinkedHashMap<>();
    /** Why a file could not be written the last time - reported to the reader, per site. */
    private final Map<String, Map<String, String>> saveErrors = new LinkedHashMap<>();
    /** Failed writes in a row, per file - the retry delay doubles with it. */
    private final Map<String, Integer> failures = new LinkedHashMap<>();
    /**
     * Snapshot state for lag(): the last cumulative scheduler lag, the simulation it was taken
     * from, and the last p99 computed.
     */
    private TagScheduler.Lag lastLag;
    private Simulation lagOf;
    private long lagP99;

    LoadApi(Workspace ws, Session session) {
        this.ws = ws;
        this.session = session;
    }

    @Override
    public void close() {
        // Flushing first matters: shutdownNow cancels the scheduled flush tasks, so without it
        // pending changes would be lost.
        flushAll();
        writer.shutdownNow();
    }

    /** The name of the environment that runs right now; null when nothing runs. */
    private String runningName() {
        return session.simulation().isPresent() ? session.info().environment() : null;
    }

    /** The environment an event or a URL refers to; the running one when none says. */
    String resolve(String env) {
        if (env != null && !env.isEmpty()) {
            return env;
        }
        String running = runningName();
        if (running != null) {
            return running;
        }
        // Fallback order is explicit name, then the running environment, then the workspace's last
        // one; with none of these it throws.
        return ws.last().orElseThrow(
                () -> new IllegalArgumentException("'env' is required when nothing runs"));
    }

    /** All sites of an environment with their seven knobs - the running ones, else the file's. */
    synchronized Map<String, Object> get(String name) {
        // Only a name equal to the running environment gets live data; any other environment is
        // read from its file even while something runs.
        Simulation sim = name.equals(runningName())
                ? session.simulation().orElse(null) : null;
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("environment", name);
        out.put("running", sim != null);
        if (sim != null) {
            Map<String, SiteLoad> file;
            // An unparsable file must not hide the live view; with an empty map every row's
            // restartToApply becomes false.
            try {
                file = fileLoads(name);
            } catch (RuntimeException e) {
                file = Map.of();
            }
            for (Simulation.SiteLoadStatus s : sim.loadStatus()) {
                int i = sim.factors().index(s.site());
                // The row starts from the live settings, so "base" is the configured factor while
                // "factor" is then overwritten with the status value.
                Map<String, Object> row = row(name, s.site(), sim.loadControl().settings(i));
                row.put("factor", s.factor());
                row.put("target", round(s.target()));
                row.put("actual", round(s.actual()));
                row.put("dropped", round(s.dropped()));
                // whether a restart would change anything - the file's settings versus the live ones
                SiteLoad inFile = file.get(s.site());
                // fileLoads already overlays pending changes, so a change that is live but not yet
                // written does not count as needing a restart.
                row.put("restartToApply", inFile != null && !inFile.equals(sim.loadControl().settings(i)));
                rows.add(row);
            }
            // lag() updates instance state, which is one reason get is synchronized.
            out.put("lagP99Millis", lag(sim));
            out.put("inFlight", sim.inFlight());
            var pool = sim.pool();
            out.put("pool", Map.of("connections", pool.connections(), "max", pool.max(),
                    "capacity", Math.round(pool.capacity()),
                    "due", Math.round(pool.due())));
        } else {
            // Without a simulation a parse failure is not caught here; fileLoads'
            // IllegalArgumentException reaches the caller.
            for (Map.Entry<String, SiteLoad> e : fileLoads(name).entrySet()) {
                rows.add(row(name, e.getKey(), e.getValue()));
            }
        }
        out.put("sites", rows);
        return out;
    }

    /**
     * The p99 arrival lag since the last snapshot of the same simulation; an interval without
     * samples keeps the previous value.
     */
    private long lag(Simulation sim) {
        // Scheduler lag is cumulative, so the difference of two snapshots gives the p99 of the
        // interval between two get calls. On the first call for a simulation the whole history is
        // used. An interval with zero samples leaves lagP99 unchanged.
        TagScheduler.Lag now = sim.schedulerLag();
        if (lagOf == sim && lastLag != null) {
            TagScheduler.Lag d = now.minus(lastLag);
            if (d.count() > 0) {
                lagP99 = d.percentileMillis(0.99);
            }
        } else {
            lagP99 = now.percentileMillis(0.99);
        }
        lagOf = sim;
        lastLag = now;
        return lagP99;
    }

    private Map<String, Object> row(String name, String site, SiteLoad load) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("site", site);
        row.put("base", load.factor());
        // Both start as the configured factor; get replaces "factor" for live rows.
        row.put("factor", load.factor());
        row.put("profile", load.profile().id());
        row.put("settings", settings(load));
        // a pending change is visible until it has been written - the reader must not wonder
        // why the knob snapped back after a half-second
        Map<String, Map<String, Object>> p = pending.get(name);
        // "saving" stays true until flush removes the file's pending map, successful or not, and
        // failed puts the map back.
        row.put("saving", p != null && p.containsKey(site));
        String error = saveErrors.getOrDefault(name, Map.of()).get(site);
        if (error != null) {
            row.put("saveError", error);
        }
        return row;
    }

    private static double round(double v) {
        // Keeps one decimal, e.g. 12.34 -> 123.4 -> 123 -> 12.3.
        return Math.round(v * 10) / 10.0;
    }

    /** The seven knobs in their file shape, durations as strings. */
    static Map<String, Object> settings(SiteLoad load) {
        // The shape matches what LoadYaml.merge and EnvironmentLoader.loadSiteLoad take, so put
        // can merge changes over live settings with it.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("factor", load.factor());
        m.put("profile", load.profile().id());
        m.put("jitter", load.jitter());
        m.put("jitterEvery", Durations.format(load.jitterEvery()));
        m.put("curve", Map.of(
                "night", load.curve().night(),
                "breaks", load.curve().breaks().stream().map(SiteLoad.Break::toString).toList(),
                "rampUp", Durations.format(load.curve().rampUp())));
        m.put("bursts", Map.of(
                "every", Durations.format(load.bursts().every()),
                "length", Durations.format(load.bursts().length()),
                "height", load.bursts().height()));
        m.put("ramp", Map.of(
                "from", load.ramp().from(),
                "to", load.ramp().to(),
                "over", Durations.format(load.ramp().over())));
        return m;
    }

    /** The loads of all sites as the file says them - the basis for the diff after a restart. */
    private Map<String, SiteLoad> fileLoads(String name) {
        Map<String, Object> form;
        try {
            form = FormCodec.toForm(ws.read(name));
        } catch (FormCodec.Unparsable e) {
            throw new IllegalArgumentException("the file does not parse: " + e.getMessage());
        }
        // The top-level "load" is the default rate only when it is a positive number; a missing,
        // zero or negative value gives 1.0.
        double global = form.get("load") instanceof Number n && n.doubleValue() > 0
                ? n.doubleValue() : 1.0;
        Map<String, SiteLoad> out = new LinkedHashMap<>();
        if (form.get("sites") instanceof List<?> sites) {
            for (Object o : sites) {
                // Entries that are not maps or have no name are skipped, so they never appear as
                // rows.
                if (!(o instanceof Map<?, ?> site) || site.get("name") == null) {
                    continue;
                }
                String sn = String.valueOf(site.get("name"));
                Object raw = site.get("load");
                // a pending change applies to the live control right away - so the restart diff
                // must reflect it too, or "restart to apply" talks about something already live
                Map<String, Object> changes = pending.getOrDefault(name, Map.of()).get(sn);
                if (changes != null) {
                    // A site without its own load starts from the global rate as a plain number,
                    // which merge turns into the factor.
                    raw = LoadYaml.merge(raw == null ? global : raw, changes);
                }
                // A missing load and a load that fails to load (null result) both fall back to a
                // constant global rate.
                SiteLoad l = raw == null ? SiteLoad.constant(global)
                        : EnvironmentLoader.loadSiteLoad(raw, "load").load();
                out.put(sn, l == null ? SiteLoad.constant(global) : l);
            }
        }
        return out;
    }

    /**
     * Change the loads of one site. The terms must stand; they are written into the file (debounced)
     * and applied to a running simulation on the spot.
     */
    synchronized Map<String, Object> put(String name, String site, Map<String, Object> body) {
        // Unknown keys fail before the file is read, so nothing becomes pending.
        for (String k : body.keySet()) {
            if (!KEYS.contains(k)) {
                throw new IllegalArgumentException("unknown key '" + k
                        + "'; known keys: factor, profile, jitter, jitterEvery, curve, bursts, ramp, reason");
            }
        }
        // Any value other than "user", including none, counts as an API change.
        LoadControl.Reason reason = "user".equals(body.get("reason"))
                ? LoadControl.Reason.USER : LoadControl.Reason.API;
        // 'reason' is who changed, not a knob - what reaches the file is only the load itself
        Map<String, Object> changes = new LinkedHashMap<>(body);
        changes.remove("reason");

        Map<String, Object> form;
        try {
            form = FormCodec.toForm(ws.read(name));
        } catch (FormCodec.Unparsable e) {
            throw new IllegalArgumentException("the file does not parse: " + e.getMessage());
        }
        Object current = null;
        int index = -1;
        double global = form.get("load") instanceof Number n && n.doubleValue() > 0
                ? n.doubleValue() : 1.0;
        if (form.get("sites") instanceof List<?> sites) {
            // The loop does not stop at a match; with duplicate names the last entry sets index
            // and current.
            for (int i = 0; i < sites.size(); i++) {
                if (sites.get(i) instanceof Map<?, ?> s && site.equals(String.valueOf(s.get("name")))) {
                    index = i;
                    current = s.get("load");
                }
            }
        }
        if (index < 0) {
            throw new Api.HttpError(404, "no site " + site + " in " + name);
        }
        Map<String, Map<String, Object>> filePending = pending.computeIfAbsent(name, k -> new LinkedHashMap<>());
        // Earlier pending changes for the site are overlaid by this request, e.g. pending
        // {curve:{night:0.2}} plus {curve:{rampUp:"5m"}} gives {curve:{night:0.2, rampUp:"5m"}}.
        Map<String, Object> all = new LinkedHashMap<>(filePending.getOrDefault(site, Map.of()));
        all = castMap(deep(all, changes));
        // Merging over the file's current value means validation sees exactly the block that would
        // be written.
        Object merged = LoadYaml.merge(current == null ? global : current, all);
        // the terms are the single validator - a half-typed curve must not arrive in the file
        var loaded = EnvironmentLoader.loadSiteLoad(merged, "sites[" + index + "].load");
        // On rejection the previous pending entry for the site is left as it was; only the new
        // overlay is dropped.
        if (loaded.load() == null) {
            if (filePending.isEmpty()) {
                pending.remove(name);   // a rejected first change must not leave an empty map behind
            }
            throw new InvalidEnvironment(loaded.problems());
        }
        // Storing before scheduling matters: the timer's flush reads this map.
        filePending.put(site, all);
        schedule(name);

        Simulation sim = name.equals(runningName())
                ? session.simulation().orElse(null) : null;
        // on a running simulation the live control is the truth - what the reader sees must be
        // what applied, and the answer says whether a restart changes more than that
        Map<String, Object> row = row(name, site, loaded.load());
        if (sim != null) {
            int i = sim.factors().index(site);
            // A site that exists in the file but not in the simulation gets no live update.
            if (i >= 0) {
                // Only this request's changes go over the live settings, since earlier changes are
                // already applied there.
                var live = EnvironmentLoader.loadSiteLoad(
                        LoadYaml.merge(settings(sim.loadControl().settings(i)), changes),
                        "sites[" + index + "].load");
                if (live.load() == null) {
                    throw new InvalidEnvironment(live.problems());
                }
                row = row(name, site, live.load());
                // The reported factor is what the load control returns from the update.
                row.put("factor", sim.loadControl().update(i, live.load(), reason));
                // True when the live result differs from what the file will hold.
                row.put("restartToApply", !live.load().equals(loaded.load()));
            }
        }
        return row;
    }

    /** Overlay two change maps; sub-maps merge key by key. */
    @SuppressWarnings("unchecked")
    private static Object deep(Map<String, Object> before, Map<String, Object> changes) {
        // Merges one level deep: a sub-map is overlaid key by key, deeper maps and all other
        // values are replaced. Null values are kept so merge can later drop the knob.
        Map<String, Object> out = new LinkedHashMap<>(before);
        for (Map.Entry<String, Object> e : changes.entrySet()) {
            if (e.getValue() instanceof Map<?, ?> sub && out.get(e.getKey()) instanceof Map<?, ?> old) {
                Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) old);
                m.putAll((Map<? extends String, ?>) sub);
                out.put(e.getKey(), m);
            } else {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    private void schedule(String name) {
        long now = System.nanoTime();
        // The first change's time is kept until flush or failed removes it, so a stream of changes
        // cannot postpone the write forever.
        long first = firstPending.computeIfAbsent(name, k -> now);
        ScheduledFuture<?> t = timers.remove(name);
        if (t != null) {
            // Cancel without interrupt, so a flush already running finishes its write.
            t.cancel(false);
        }
        // Wait is min(500, 2000 - elapsed) ms, floored at 0. With changes every 300 ms, a change
        // at 1800 ms gets 200 ms and the write runs at 2000 ms; a change after 2000 ms flushes at
        // once.
        long wait = Math.max(0, Math.min(DEBOUNCE_MILLIS, MAX_WAIT_MILLIS - (now - first) / 1_000_000));
        timers.put(name, writer.schedule(() -> flush(name), wait, TimeUnit.MILLISECONDS));
    }

    /** Write all pending changes of one file into it. */
    synchronized void flush(String name) {
        // All three per-file entries are removed up front, so a later put starts a fresh pending
        // map, timer and wait cap.
        Map<String, Map<String, Object>> changes = pending.remove(name);
        timers.remove(name);
        firstPending.remove(name);
        if (changes == null || changes.isEmpty()) {
            return;
        }
        try {
            // An array because the lambda can only capture effectively final locals; it records
            // whether the session accepted the write announcement, so loadWritten is reported
            // exactly once, with true or false.
            boolean[] announced = {false};
            try {
                ws.update(name, before -> {
                    String text = patched(before, changes);
                    // Unchanged text is never announced.
                    announced[0] = !text.equals(before) && session.loadWriting(name, before, text);
                    return text;
                });
                if (announced[0]) {
                    session.loadWritten(name, true);
                }
                // Success clears the reported errors and resets the retry backoff.
                saveErrors.remove(name);
                failures.remove(name);
            } catch (RuntimeException e) {
                if (announced[0]) {
                    session.loadWritten(name, false);
                }
                // Rethrown to the outer catch so the announcement is closed first and the retry
                // handling runs once.
                throw e;
            }
        } catch (RuntimeException e) {
            failed(name, changes, e);
        }
    }

    /** Keep the changes and try again - a failed write must not lose the reader's input. */
    private void failed(String name, Map<String, Map<String, Object>> changes, RuntimeException e) {
        // An I/O failure is reported with a fixed text; other exceptions use their message, or the
        // class name when there is none.
        String reason = e instanceof UncheckedIOException ? "cannot write the file"
                : e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        // a change that came in while we wrote is newer and must win
        Map<String, Map<String, Object>> newer = pending.remove(name);
        Map<String, Map<String, Object>> all = new LinkedHashMap<>();
        // The failed changes are copied, and any changes pending since then are overlaid with
        // deep, so the later values win per key.
        changes.forEach((site, c) -> all.put(site, new LinkedHashMap<>(c)));
        if (newer != null) {
            newer.forEach((site, c) -> all.merge(site, c, (a, b) -> castMap(deep(a, b))));
        }
        pending.put(name, all);
        Map<String, String> errors = new LinkedHashMap<>();
        // Every site still pending, including those added since, shows the same error.
        all.keySet().forEach(site -> errors.put(site, reason));
        saveErrors.put(name, errors);
        int n = failures.merge(name, 1, Integer::sum);
        // Delays by consecutive failure count: 1s, 2s, 4s, 8s, 16s, then 32s capped to 30s from
        // the sixth on.
        long wait = Math.min(30_000, 1_000L << Math.min(5, n - 1));
        // Logs the first failure and every tenth, so a file that keeps failing does not flood the
        // log.
        if (n == 1 || n % 10 == 0) {
            Log.log("de.zentevex.plantfx", System.Logger.Level.WARNING,
                    "writing the load into " + name + " failed (" + reason + "); trying again", null);
        }
        ScheduledFuture<?> t = timers.remove(name);
        if (t != null) {
            t.cancel(false);
        }
        // Clearing the start time means a later put calls schedule with a fresh 500 ms debounce,
        // which replaces this retry timer.
        firstPending.remove(name);
        timers.put(name, writer.schedule(() -> flush(name), wait, TimeUnit.MILLISECONDS));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    /** One write per changed site of the file; the rest of the text stays byte for byte. */
    private static String patched(String text, Map<String, Map<String, Object>> changes) {
        Map<String, Object> form;
        try {
            // Parsed once from the text before the write; each patch only replaces one site's
            // load, so the other sites' current values read here stay valid.
            form = FormCodec.toForm(text);
        } catch (FormCodec.Unparsable e) {
            // Thrown inside ws.update, so flush's catch turns it into a retry.
            throw new IllegalStateException("the file does not parse: " + e.getMessage());
        }
        double global = form.get("load") instanceof Number n && n.doubleValue() > 0
                ? n.doubleValue() : 1.0;
        for (var e : changes.entrySet()) {
            Object current = null;
            if (form.get("sites") instanceof List<?> sites) {
                for (Object o : sites) {
                    if (o instanceof Map<?, ?> s && e.getKey().equals(String.valueOf(s.get("name")))) {
                        current = s.get("load");
                    }
                }
            }
            // Each changed site's pending overlay is merged over its current value and spliced in;
            // a site with no load starts from the global rate.
            text = LoadYaml.patch(text, e.getKey(), LoadYaml.merge(
                    current == null ? global : current, e.getValue()));
        }
        return text;
    }

    /** Write all pending changes - at shutdown. */
    void flushAll() {
        List<String> names;
        synchronized (this) {
            // Names are copied under the lock; flush takes the lock again per file and returns
            // early for a file that was flushed in between.
            names = new ArrayList<>(pending.keySet());
        }
        for (String n : names) {
            flush(n);
        }
    }

    /** The dashboard block: the running sites with their loads, or null when nothing runs. */
    synchronized Map<String, Object> live() {
        String name = runningName();
        // get is also synchronized; the lock is reentrant.
        return name == null ? null : get(name);
    }
}
