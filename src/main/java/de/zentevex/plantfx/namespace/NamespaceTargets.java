/*
 * Resolves command targets on a namespace site against the documented snapshot. resolve tries each
 * written form of a target, first as a Sparkplug node or device path through sparkplug and find,
 * then as a documented topic or a branch above one through topicMatch and under. A leading site
 * name is optional, so both forms and sparkplug also try the target without it. A site that is not
 * a namespace site never resolves anything.
 */
package de.zentevex.plantfx.namespace;

import de.zentevex.plantfx.env.Environment;

import java.util.List;

/**
 * What a command's target may point at on a namespace site, resolved against the documented
 * snapshot rather than a Line or Machine: an MQTT topic, or a Sparkplug node or device.
 */
public final class NamespaceTargets {

    /** What a target points at: a topic, a node, or a device. */
    public record Target(boolean node, boolean sparkplug, boolean uns) {}

    /** A Sparkplug target: group/node, and optionally the device under that node. */
    public record SparkplugTarget(String group, String node, String device) {}

    private NamespaceTargets() {}

    /**
     * Resolves a documented topic, a Sparkplug node or a Sparkplug device, or null when the
     * target is not part of the namespace (or the site is not a namespace one).
     */
    public static Target resolve(Environment.Site site, String at) {
        // A target that is null or empty resolves to nothing.
        if (!site.isNamespace() || at == null || at.isEmpty()) {
            return null;
        }
        // For each form, a Sparkplug match is checked before a topic match, and the form as
        // written comes before the stripped one.
        for (String a : forms(site, at)) {
            SparkplugTarget t = sparkplug(site, a);
            if (t != null) {
                // The node flag is set when the path names no device.
                return new Target(t.device() == null, true, false);
            }
            if (topicMatch(site, a)) {
                return new Target(false, false, true);
            }
        }
        return null;
    }

    /**
     * The ways a target may be written: with or without its site's name, the given form
     * first.
     */
    public static List<String> forms(Environment.Site site, String at) {
        String prefix = site.name() + "/";
        // Example: site "s1" and "s1/a/b" give ["s1/a/b", "a/b"]; "s1/" alone has nothing after
        // the prefix and stays one form.
        return at.startsWith(prefix) && at.length() > prefix.length()
                ? List.of(at, at.substring(prefix.length())) : List.of(at);
    }

    /**
     * True when `topic` falls under the target branch: equal to it, or below it on a level
     * boundary, so `b/log` never takes `b/logs/x`.
     */
    public static boolean under(String topic, String at) {
        // Example: "b/log" becomes "b/log/", which takes "b/log" and "b/log/x" but not "b/logs/x".
        String prefix = at.endsWith("/") ? at : at + "/";
        return topic.equals(at) || topic.startsWith(prefix);
    }

    /**
     * Whether a target names a documented topic, or the branch above one; the topics of a
     * pattern are iterated.
     */
    private static boolean topicMatch(Environment.Site site, String at) {
        Snapshot s = site.namespace().snapshot();
        // In patterns-only mode the topic list is ignored; patterns are expanded until the first
        // hit.
        if (s.patternsOnly()) {
            for (Snapshot.Pattern p : s.patterns()) {
                for (String topic : Patterns.iterate(p.pattern(), p.topics())) {
                    if (under(topic, at)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return s.topics().stream().anyMatch(t -> under(t.topic(), at));
    }

    /**
     * Resolves a target that names a Sparkplug node or one of its devices, or null when it
     * names neither.
     */
    public static SparkplugTarget sparkplug(Environment.Site site, String at) {
        if (!site.isNamespace()) {
            return null;
        }
        // The form under the site's own name is tried first, then the target as written.
        String own = site.name() + "/";
        // The target without the site's name is tried first, and the target as written is tried
        // only if that finds nothing.
        SparkplugTarget t = at.startsWith(own) ? find(site, at.substring(own.length())) : null;
        return t != null ? t : find(site, at);
    }

    private static SparkplugTarget find(Environment.Site site, String at) {
        // A leading "spBv1.0/" root is optional.
        String a = at.startsWith("spBv1.0/")
                ? at.substring("spBv1.0/".length()) : at;
        // Limit -1 keeps trailing empty segments, so "G1/N1/" has three parts and matches no
        // device. "G1/N1" names a node, "G1/N1/D1" a device, and one part or four or more give
        // null.
        List<String> p = List.of(a.split("/", -1));
        if (p.size() < 2 || p.size() > 3) {
            return null;
        }
        for (Snapshot.Group g : site.namespace().snapshot().groups()) {
            if (!g.id().equals(p.get(0))) {
                continue;
            }
            for (Snapshot.Node n : g.edgeNodes()) {
                if (!n.id().equals(p.get(1))) {
                    continue;
                }
                // Two parts stop at the node, and the first group and node with matching ids win.
                if (p.size() == 2) {
                    return new SparkplugTarget(g.id(), n.id(), null);
                }
                for (Snapshot.Device d : n.devices()) {
                    if (d.id().equals(p.get(2))) {
                        return new SparkplugTarget(g.id(), n.id(), d.id());
                    }
                }
            }
        }
        return null;
    }
}
