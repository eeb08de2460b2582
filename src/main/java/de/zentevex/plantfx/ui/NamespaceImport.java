/*
 * Validates a text-format namespace snapshot, stores its bytes once in the workspace's snapshots
 * folder, and either generates an environment file that references the copy (create) or returns
 * just the relative reference (copy). Both read the source exactly once through Snapshot.readOnce,
 * so validation, the drafted site and the written bytes all see the same content. target chooses
 * the file name, and yaml, company and siteName build the file text. create writes the environment
 * file before the snapshot copy and deletes it again if the copy fails. summary reads a snapshot
 * separately for the import dialogue and only aggregates counts and rates into ordered maps.
 */
package de.zentevex.plantfx.ui;

import de.zentevex.plantfx.namespace.NamespacePlant;
import de.zentevex.plantfx.namespace.Snapshot;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Creates sites from text-format namespace snapshots. The snapshot's bytes are COPIED
 * into the workspace's snapshots/ folder and referenced with a ./ relative path from a
 * generated environment file.
 */
final class NamespaceImport {

    /** Where replayed snapshots are copied to, relative to the workspace folder. */
    static final String FOLDER = "snapshots";

    /** Most topic rows listed in a summary. */
    static final int LISTED = 200;

    private NamespaceImport() {
    }

    /**
     * Copies the snapshot's BYTES into the workspace's snapshots/ FOLDER and creates the
     * environment file {@code name} referencing the copy. Duplicate-free by content:
     * byte-identical snapshots imported twice reference ONE copy.
     */
    static String create(Workspace ws, Path source, String name) {
        // A null path, a missing file or a directory is rejected as an argument error before
        // anything is read.
        if (source == null || !Files.isRegularFile(source)) {
            throw new IllegalArgumentException("no such snapshot file: " + source);
        }
        // ONE read: validation, site drafting and the copied bytes all see the same content
        final Snapshot.Read read;
        try {
            // toRealPath resolves links first, so the bytes come from the final file; a read
            // failure reports only the exception's class name.
            read = Snapshot.readOnce(source.toRealPath());
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read the snapshot (" + e.getClass().getSimpleName() + ")");
        } catch (Snapshot.Invalid e) {
            throw new IllegalArgumentException(source.getFileName() + ": " + e.getMessage());
        }
        Snapshot snapshot = read.snapshot();
        // A snapshot counts as replayable with at least one topic, pattern or Sparkplug edge node;
        // a file with none of these is refused before any file is written.
        if (snapshot.topics().isEmpty() && snapshot.patterns().isEmpty() && !snapshot.hasSparkplug()) {
            throw new IllegalArgumentException(source.getFileName() + " has no topics, patterns or edge nodes to replay");
        }
        // the name is unused until createWith, but an existing site is a quick no — before copying anything
        if (Files.exists(ws.dir().resolve(name), LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalStateException("already exists: " + name);
        }
        // The copy's name is decided here but nothing is written yet; exists=true means a
        // byte-identical file is already stored and will be reused.
        Copy copy = target(ws.dir(), source.getFileName().toString(), read.bytes());
        // The reference passed to yaml is folder-relative without the leading ./, e.g.
        // snapshots/plant-2.yaml; yaml adds the ./ itself. createWith's return value is what
        // create hands back.
        String fileName = ws.createWith(name,
                yaml(snapshot, FOLDER + "/" + copy.path().getFileName(), siteName(name)));
        // When an identical copy was found, no write happens and the new site shares that file.
        if (!copy.exists()) {
            // O_EXCL write: a pre-planted link or a racer's file under this name fails
            // safely instead of being followed/overwritten
            try {
                Files.write(copy.path(), read.bytes(),
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
            } catch (IOException e) {
                ws.delete(name); // the snapshot was NOT stored: no site may reference it
                if (e instanceof FileAlreadyExistsException) {
                    throw new IllegalStateException("the snapshot copy appeared meanwhile: " + copy.path().getFileName());
                }
                throw new UncheckedIOException(e);
            }
        }
        return fileName;
    }

    /**
     * Copies a snapshot into snapshots/ and returns the relative path to reference it by.
     * Same single read and validation as {@link #create}.
     */
    static String copy(Workspace ws, Path source) {
        // Same validation as create, but there is no environment file, so a failed write has
        // nothing to roll back and no name check is needed.
        if (source == null || !Files.isRegularFile(source)) {
            throw new IllegalArgumentException("no such snapshot file: " + source);
        }
        final Snapshot.Read read;
        try {
            read = Snapshot.readOnce(source.toRealPath());
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read the snapshot (" + e.getClass().getSimpleName() + ")");
        } catch (Snapshot.Invalid e) {
            throw new IllegalArgumentException(source.getFileName() + ": " + e.getMessage());
        }
        Snapshot snapshot = read.snapshot();
        if (snapshot.topics().isEmpty() && snapshot.patterns().isEmpty() && !snapshot.hasSparkplug()) {
            throw new IllegalArgumentException(source.getFileName() + " has no topics, patterns or edge nodes to replay");
        }
        Copy copy = target(ws.dir(), source.getFileName().toString(), read.bytes());
        if (!copy.exists()) {
            try {
                Files.write(copy.path(), read.bytes(),
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // For example, a source whose sanitised name plant.yaml is taken by different bytes yields
        // ./snapshots/plant-2.yaml.
        return "./" + FOLDER + "/" + copy.path().getFileName();
    }

    /** The path to write to and whether an identical copy is ALREADY there (import twice →
     *  the one file is referenced again, no -2 duplicate). */
    private record Copy(Path path, boolean exists) {
    }

    /** The copy target inside the snapshots/ FOLDER: the folder itself must NOT be a
     *  symlink, the file name is stripped to plain characters and never hidden.
     *  Byte-identical content reuses the EXISTING copy; a different file under the name
     *  moves on to the first free -2/-3/... slot. */
    private static Copy target(Path dir, String name, byte[] content) {
        try {
            Path folder = dir.resolve(FOLDER);
            // This check runs before createDirectories, so a link in place of the folder is
            // refused rather than written through.
            if (Files.isSymbolicLink(folder)) {
                throw new IllegalStateException("the workspace's " + FOLDER + "/ folder is a link; it must be a folder");
            }
            Files.createDirectories(folder);
            // Worked names: "my plant.json" becomes my_plant.json; ".hidden" becomes _.hidden,
            // then _.hidden.yaml because it lacks an allowed extension.
            String file = name.replaceAll("[^A-Za-z0-9._-]", "_");
            if (file.startsWith(".")) {
                file = "_" + file; // never a hidden file
            }
            if (!file.endsWith(".yaml") && !file.endsWith(".yml") && !file.endsWith(".json")) {
                file = file + ".yaml";
            }
            // A dot always exists here because the name now ends in .yaml, .yml or .json, so base
            // and ext are never empty splits of a dotless name.
            int dot = file.lastIndexOf('.');
            String base = file.substring(0, dot);
            String ext = file.substring(dot);
            Path target = folder.resolve(file);
            // Each taken slot is compared by content. Only a regular, non-link file with equal
            // bytes is reused; a link, a directory or different bytes move on to base-2, base-3
            // and so on. For example, plant.yaml (different) leads to plant-2.yaml, which is
            // reused if its bytes match.
            for (int n = 2; Files.exists(target, LinkOption.NOFOLLOW_LINKS); n++) {
                if (!Files.isSymbolicLink(target) && Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                        && Arrays.equals(Files.readAllBytes(target), content)) {
                    return new Copy(target, true); // already stored: reference THIS file again
                }
                target = folder.resolve(base + "-" + n + ext);
            }
            return new Copy(target, false);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The environment-file text; the header comment records the snapshot's provenance. */
    static String yaml(Snapshot s, String ref, String site) {
        String company = company(s);
        StringBuilder out = new StringBuilder();
        out.append("# Replays the namespace snapshot ").append(ref);
        if (s.source() != null && s.source().tool() != null) {
            // Line breaks in tool and filter text become spaces, so the values stay inside the
            // single # header line.
            out.append(" (").append(s.source().tool().replaceAll("[\\r\\n]", " "));
            if (s.source().filter() != null) {
                out.append(", ").append(s.source().kind() == null ? "" : s.source().kind() + " ")
                        .append(s.source().filter().replaceAll("[\\r\\n]", " "));
            }
            out.append(")");
        }
        out.append(": its topics at their observed rates, retain flags and QoS, payloads of the same shape with values in the\n")
                .append("# observed ranges")
                .append(s.hasSparkplug() ? ", its Sparkplug edge nodes and devices with their BIRTH metrics" : "")
                .append(". Set broker.url; the site's load scales the snapshot's rates.\n");
        // The broker block is a fixed local default; the header text tells the user to set
        // broker.url.
        out.append("broker:\n  url: mqtt://127.0.0.1:1883\n  mqttVersion: 5\n");
        out.append("company: ").append(company).append('\n');
        out.append("sites:\n  - name: ").append(site).append("\n    namespace: ./").append(ref).append('\n');
        return out.toString();
    }

    /** The company level: the first topic level of the snapshot's own namespace. */
    private static String company(Snapshot s) {
        // The fallback order is the first topic, then the first pattern, then the first Sparkplug
        // group id, then the literal "namespace".
        String first = !s.topics().isEmpty() ? s.topics().get(0).topic()
                : !s.patterns().isEmpty() ? s.patterns().get(0).pattern()
                : !s.groups().isEmpty() ? s.groups().get(0).id()
                : "namespace";
        // Only the first level survives, stripped to letters, digits, _ and -. "Acme
        // Corp/line1/temp" gives AcmeCorp, and "/x" gives an empty level, so "namespace" is used.
        String level = first.split("/", -1)[0].replaceAll("[^A-Za-z0-9_-]", "");
        return level.isEmpty() ? "namespace" : level;
    }

    /** A site name from an environment file name: lower case, safe characters, never empty. */
    private static String siteName(String envName) {
        String base = envName.replaceAll("\\.yaml$", "").replaceAll("[^A-Za-z0-9_-]", "-");
        return base.isEmpty() ? "namespace" : base.toLowerCase(Locale.ROOT);
    }

    /** Everything the import dialogue shows before writing a single file. */
    static Map<String, Object> summary(Path dir, String file) {
        Snapshot s;
        try {
            // The file is resolved through Snapshot.inside against dir, and only an invalid
            // snapshot is turned into an argument error here.
            s = Snapshot.read(Snapshot.inside(dir, file));
        } catch (Snapshot.Invalid e) {
            throw new IllegalArgumentException(file + ": " + e.getMessage());
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("file", file);
        out.put("privacy", s.privacy());
        Map<String, Object> source = new LinkedHashMap<>();
        if (s.source() != null) {
            source.put("tool", s.source().tool());
            source.put("kind", s.source().kind());
            source.put("filter", s.source().filter());
            source.put("from", s.source().from() == null ? null : s.source().from().toString());
            source.put("to", s.source().to() == null ? null : s.source().to().toString());
        }
        out.put("source", source);

        out.put("patternsOnly", s.patternsOnly());
        long topics = 0;
        double perSecond = 0;
        long once = 0;
        List<Map<String, Object>> listed = new ArrayList<>();
        // In patterns-only snapshots each pattern stands for p.topics() topics at one shared rate.
        // A pattern of 10 topics at 0.5/s adds 10 topics and 5 msg/s, is listed as a single row,
        // and leaves once at 0.
        if (s.patternsOnly()) {
            for (Snapshot.Pattern p : s.patterns()) {
                double rate = NamespacePlant.patternRate(s, p);
                topics += p.topics();
                perSecond += rate * p.topics();
                if (listed.size() < LISTED) {
                    listed.add(row(p.pattern(), rate,
                            p.payload() == null ? "json" : p.payload().format(), false, 0, p.topics()));
                }
            }
        } else {
            for (Snapshot.Topic t : s.topics()) {
                topics++;
                // A topic with a null, zero or negative rate is counted as published once and adds
                // nothing to perSecond.
                if (t.rate() == null || t.rate() <= 0) {
                    once++;
                } else {
                    perSecond += t.rate();
                }
                if (listed.size() < LISTED) {
                    listed.add(row(t.topic(), t.rate(), t.payload().format(), t.retained(), t.qos(), 1));
                }
            }
        }
        out.put("topics", topics);
        out.put("once", once);
        // Rounds to two decimals: 12.345 becomes 1234.5, then 1235, then 12.35.
        out.put("perSecond", Math.round(perSecond * 100) / 100.0);
        out.put("listed", listed);

        // Every pattern is listed here, in both modes and without the LISTED cap.
        List<Map<String, Object>> patterns = new ArrayList<>();
        for (Snapshot.Pattern p : s.patterns()) {
            patterns.add(Map.of("pattern", p.pattern(), "topics", p.topics()));
        }
        out.put("patterns", patterns);

        List<Map<String, Object>> nodes = new ArrayList<>();
        long devices = 0;
        long metrics = 0;
        double values = 0;
        for (Snapshot.Group g : s.groups()) {
            for (Snapshot.Node n : g.edgeNodes()) {
                // The node's own metrics count one per list entry, while device metrics go through
                // count, which expands nested metric sets.
                long m = n.metrics().size();
                double r = rates(n.metrics());
                List<Map<String, Object>> ds = new ArrayList<>();
                for (Snapshot.Device d : n.devices()) {
                    ds.add(Map.of("id", d.id(), "metrics", count(d.metrics()),
                            "perSecond", round(rates(d.metrics()))));
                    m += count(d.metrics());
                    r += rates(d.metrics());
                }
                devices += n.devices().size();
                metrics += m;
                values += r;
                Map<String, Object> node = new LinkedHashMap<>();
                node.put("group", g.id());
                node.put("id", n.id());
                node.put("dialect", n.dialect());
                node.put("profile", n.ignition() ? "sparkplug-ignition" : "sparkplug");
                node.put("metrics", m);
                node.put("perSecond", round(r));
                node.put("devices", ds);
                nodes.add(node);
            }
        }
        Map<String, Object> sp = new LinkedHashMap<>();
        // The sparkplug entry is always present; with no groups it holds zero counts and an empty
        // node list.
        sp.put("edgeNodes", nodes.size());
        sp.put("devices", devices);
        sp.put("metrics", metrics);
        sp.put("perSecond", round(values));
        sp.put("nodes", nodes);
        out.put("sparkplug", sp);
        return out;
    }

    private static Map<String, Object> row(String topic, Double rate, String format, boolean retained, int qos,
                                           long topics) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("topic", topic);
        r.put("rate", rate);
        r.put("format", format);
        r.put("retained", retained);
        r.put("qos", qos);
        r.put("topics", topics);
        return r;
    }

    private static long count(List<Snapshot.Metric> metrics) {
        long n = 0;
        for (Snapshot.Metric m : metrics) {
            // A metric with nested metrics counts as their number, otherwise as 1: a plain metric
            // plus a set of 3 gives 4.
            n += m.metrics().isEmpty() ? 1 : m.metrics().size();
        }
        return n;
    }

    private static double rates(List<Snapshot.Metric> metrics) {
        double r = 0;
        for (Snapshot.Metric m : metrics) {
            // Only top-level metric rates are summed, and a null rate adds 0.
            r += m.rate() == null ? 0 : m.rate();
        }
        return r;
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }
}
