/*
 * Polls a workspace directory on a daemon thread and tells a listener which yaml files with valid
 * names appeared, changed or disappeared since the last report. The constructor takes the
 * baseline, start runs poll repeatedly, and close stops the thread. A change is reported only once
 * two consecutive snapshots agree and differ from the reported state.
 */
package de.zentevex.plantfx.ui;

import de.zentevex.plantfx.Log;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Beobachtet das Workspace-Verzeichnis per Abfrage auf {@code *.yaml}-Dateien
 * mit gültigem Namen (Größe + Änderungszeit). Eine Änderung des Bestands wird
 * erst gemeldet, wenn zwei aufeinanderfolgende Schnappschüsse übereinstimmen
 * (Entprellung); die Meldung nennt neue oder geänderte sowie gelöschte Dateien.
 */
final class WorkspaceWatch implements AutoCloseable {

    /** Abfrageperiode in Millisekunden. */
    static final long PERIOD_MILLIS = 300;

    /** Sortierte Namen neuer oder geänderter sowie gelöschter Dateien. */
    record Change(List<String> changed, List<String> removed) {}

    /** Größe und Änderungszeit einer Datei in einem Schnappschuss. */
    private record Stamp(long size, java.time.Instant modified) {}

    private final java.nio.file.Path dir;
    private final java.util.function.Consumer<Change> listener;
    private final ScheduledExecutorService poller =
            Executors.newSingleThreadScheduledExecutor(r -> {
                var t = new Thread(r, "plantfx-ui-watch");
                // As a daemon thread the poller never keeps the JVM alive on exit.
                t.setDaemon(true);
                return t;
            });
    /** Letzter gemeldeter Bestand — Maßstab der nächsten Änderung. */
    private Map<String, Stamp> reported;
    /** Letzter Schnappschuss — Entprellung. */
    private Map<String, Stamp> previous;

    WorkspaceWatch(java.nio.file.Path dir,
            java.util.function.Consumer<Change> listener) {
        this.dir = dir;
        this.listener = listener;
        // Files present at construction form the baseline and are never reported as new; previous
        // starts equal so the first unchanged poll reports nothing.
        this.reported = snapshot();
        this.previous = reported;
    }

    void start() {
        // Fixed delay waits for a poll to finish before timing the next, so slow snapshots never
        // overlap.
        poller.scheduleWithFixedDelay(this::poll, PERIOD_MILLIS,
                PERIOD_MILLIS, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        // Cancels pending polls and interrupts one in progress.
        poller.shutdownNow();
    }

    /** Ein Abfragepuls. */
    void poll() {
        try {
            Map<String, Stamp> now = snapshot();
            boolean settled = now.equals(previous);
            previous = now;
            // Example: a file is 10 bytes at one poll and 20 at the next, so nothing is reported;
            // when a third poll again sees 20 bytes, the state is settled and the file is reported
            // as changed.
            if (!settled || now.equals(reported)) {
                return;
            }
            List<String> changed = new ArrayList<>();
            List<String> removed = new ArrayList<>();
            for (var e : now.entrySet()) {
                // A new file has no entry, so get returns null, which differs from any stamp and
                // counts it as changed.
                if (!Objects.equals(reported.get(e.getKey()), e.getValue())) {
                    changed.add(e.getKey());
                }
            }
            for (String name : reported.keySet()) {
                if (!now.containsKey(name)) {
                    removed.add(name);
                }
            }
            // Updated before the listener runs, so a failing listener does not cause the same
            // change to be reported again.
            reported = now;
            changed.sort(null);
            removed.sort(null);
            listener.accept(new Change(
                    List.copyOf(changed), List.copyOf(removed)));
        } catch (RuntimeException e) {
            // Catching here matters because an exception escaping a fixed-delay task would cancel
            // all later polls.
            Log.log("de.zentevex.plantfx", System.Logger.Level.WARNING,
                    "watching the workspace failed", e);
        }
    }

    private Map<String, Stamp> snapshot() {
        Map<String, Stamp> files = new HashMap<>();
        // A missing directory yields an empty snapshot, so its files are reported as removed once
        // that settles.
        if (!Files.isDirectory(dir)) {
            return files;
        }
        try (DirectoryStream<Path> stream =
                Files.newDirectoryStream(dir, "*.yaml")) {
            for (Path p : stream) {
                String name = p.getFileName().toString();
                if (!Workspace.validName(name)) {
                    continue;
                }
                try {
                    BasicFileAttributes a =
                            Files.readAttributes(p, BasicFileAttributes.class);
                    // Directories or other entries matching the pattern are skipped.
                    if (a.isRegularFile()) {
                        files.put(name, new Stamp(a.size(),
                                a.lastModifiedTime().toInstant()));
                    }
                } catch (java.io.IOException ignored) {
                    // Attribute nicht lesbar — Datei wird übergangen
                }
            }
        } catch (java.io.IOException ignored) {
            // Verzeichnis nicht lesbar — leerer Schnappschuss
        }
        return files;
    }
}
