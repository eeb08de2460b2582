/*
 * Groups a plant's own Sparkplug tags into edge node specs and derives the ids and metric names
 * those nodes publish under. of walks the plant's tags once. Line-level tags go to the node that
 * owns their line, and machine tags go to a device per machine on the node named by their edge
 * node id. Nodes are keyed by site plus id, so equal ids in different sites stay separate.
 * Builders collect tags in first-seen order and become immutable NodeSpecs, and the node specs of
 * replayed tags from NamespaceSparkplug are appended after them. Static helpers compute group,
 * node and device ids and classify metric names by their first path segment.
 */
package de.zentevex.plantfx.sparkplug;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.Profile;
import de.zentevex.plantfx.namespace.NamespaceSparkplug;
import de.zentevex.plantfx.namespace.Replayed;
import de.zentevex.plantfx.plant.Kinds;
import de.zentevex.plantfx.plant.Line;
import de.zentevex.plantfx.plant.Machine;
import de.zentevex.plantfx.plant.Plant;
import de.zentevex.plantfx.plant.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Sparkplug structure of one plant: Sparkplug tags become the metrics
 * of edge nodes — line-level tags on the node of their line, machine tags on
 * a device per machine. Replayed namespace tags get their nodes from
 * NamespaceSparkplug.
 */
public final class SparkplugMapping {

  public record NodeSpec(String groupId, String edgeNodeId,
          List<DeviceSpec> devices, List<Tag> nodeTags, String primaryHost,
          int storeLimit, Profile profile, Environment.EdgeNodePer per,
          boolean inOrderHistory) {

    /** Plain Sparkplug node, one per line, with history in order. */
    public NodeSpec(String groupId, String edgeNodeId, List<DeviceSpec> devices,
            List<Tag> nodeTags, String primaryHost, int storeLimit) {
      this(groupId, edgeNodeId, devices, nodeTags, primaryHost, storeLimit,
              Profile.SPARKPLUG, Environment.EdgeNodePer.LINE, true);
    }

    public boolean ignition() {
      return profile == Profile.SPARKPLUG_IGNITION;
    }

    /**
     * The metric name of a tag as it is published. Replayed metrics keep
     * their name; line-level tags of an Ignition node are prefixed with the
     * line's path or name, depending on how many lines the gateway serves.
     */
    public String metricName(Tag tag) {
      // Example: with per AREA, line name "L1" and tag "Speed", the result is "L1/Speed"; per LINE
      // keeps "Speed"; machine tags and plain nodes are never prefixed.
      if (tag.replayed() instanceof Replayed.Metric m) {
        return m.name();
      }
      String name = SparkplugMapping.metricName(tag);
      if (ignition() && tag.machine() == null) {
        return switch (per) {
          case SITE -> tag.line().publishedPath() + "/" + name;
          case AREA -> tag.line().lineName() + "/" + name;
          case LINE -> name;
        };
      }
      return name;
    }
  }

  public record DeviceSpec(String deviceId, List<Tag> tags,
          String instance, String template, Map<String, String> parameters) {

    /** Plain device without template instance. */
    public DeviceSpec(String deviceId, List<Tag> tags) {
      this(deviceId, tags, null, null, Map.of());
    }

    /** The machine of the first tag. */
    public Machine machine() {
      // Needs at least one tag; build only creates devices that hold one, since each map entry is
      // created together with its first tag.
      return tags.get(0).machine();
    }
  }

  private SparkplugMapping() {
  }

  /** Collects the tags of one publishing node. */
  private static final class Builder {
    final String groupId;
    final String nodeId;
    final Environment.Site site;
    final Profile profile;
    final List<Tag> nodeTags = new ArrayList<>();
    /**
     * Insertion order keeps machines in the order of their first tag, and that becomes the device
     * index order in MetricCatalog.
     */
    final Map<Machine, List<Tag>> devices = new LinkedHashMap<>();

    Builder(String groupId, String nodeId, Environment.Site site, Profile profile) {
      this.groupId = groupId;
      this.nodeId = nodeId;
      this.site = site;
      this.profile = profile;
    }

    NodeSpec build() {
      List<DeviceSpec> ds = new ArrayList<>();
      devices.forEach((m, tags)
              -> ds.add(new DeviceSpec(deviceId(m), List.copyOf(tags))));
      var sp = site == null ? null : site.sparkplug();
      String host = sp == null ? null : sp.primaryHost();
      // Without Sparkplug settings on the site, the primary host is null and the store limit is
      // 100,000.
      int limit = sp == null ? Environment.SparkplugSettings.DEFAULT_STORE_LIMIT : sp.storeLimit();
      // An Ignition node without settings defaults to SITE prefixing and history not in order.
      // Plain nodes always get LINE and in-order history through the short constructor.
      if (profile == Profile.SPARKPLUG_IGNITION) {
        return new NodeSpec(groupId, nodeId, List.copyOf(ds), List.copyOf(nodeTags), host,
                limit, profile, sp == null
                ? Environment.EdgeNodePer.SITE : sp.gatewayPer(),
                sp != null && sp.historyInOrder());
      }
      return new NodeSpec(groupId, nodeId, List.copyOf(ds), List.copyOf(nodeTags), host, limit);
    }
  }

  public static List<NodeSpec> of(Environment env, Plant plant) {
    // Both maps are keyed by site name; a line whose site is not listed gets a null site and a
    // null group id.
    Map<String, Environment.Site> sites = new HashMap<>();
    Map<String, String> groups = new HashMap<>();
    for (var site : env.sites()) {
      sites.put(site.name(), site);
      groups.put(site.name(), groupId(env, site));
    }
    Map<String, Builder> nodes = new LinkedHashMap<>();
    // The node each line's line-level tags go to.
    Map<Line, Builder> lineOwners = new IdentityHashMap<>();
    for (Tag tag : plant.tags()) {
      if (!tag.sparkplug() || tag.replayed() != null) {
        continue; // replayed tags are handled by NamespaceSparkplug
      }
      Line line = tag.line();
      var site = sites.get(line.site());
      if (tag.machine() == null) {
        var b = lineOwners.get(line);
        if (b == null) {
          String id = lineNodeId(site, line);
          var profile = plainSparkplug(site, line.area())
                  ? Profile.SPARKPLUG : Profile.SPARKPLUG_IGNITION;
          // A line-level tag and a machine tag that resolve to the same site and id share one
          // builder; its profile is that of whichever tag created it first.
          b = nodes.computeIfAbsent(line.site() + "/" + id,
                  k -> new Builder(groups.get(line.site()), id, site, profile));
          lineOwners.put(line, b);
        }
        b.nodeTags.add(tag);
        continue;
      }
      Machine m = tag.machine();
      String id = edgeNodeId(site, m);
      var b = nodes.computeIfAbsent(line.site() + "/" + id,
              k -> new Builder(groups.get(line.site()), id, site, m.profile()));
      b.devices.computeIfAbsent(m, k -> new ArrayList<>()).add(tag);
    }
    List<NodeSpec> out = new ArrayList<>();
    for (var b : nodes.values()) {
      out.add(b.build());
    }
    // Nodes of the replayed namespace tags.
    out.addAll(NamespaceSparkplug.nodeSpecs(env, plant));
    return List.copyOf(out);
  }

  /** The site's configured group id wins, otherwise company-site. */
  public static String groupId(Environment env, Environment.Site site) {
    // Example: with no configured id, company "c" and site "north" give "c-north".
    return site.sparkplug() != null && site.sparkplug().groupId() != null
            ? site.sparkplug().groupId() : env.company() + "-" + site.name();
  }

  public static String edgeNodeId(Line line) {
    return line.areaName() + "-" + line.lineName();
  }

  /** Ignition machines publish through their gateway node; others through a node per area and line. */
  public static String edgeNodeId(Environment.Site site, Machine m) {
    if (m.profile() == Profile.SPARKPLUG_IGNITION) {
      return gatewayId(site, m.areaName(), m.lineName());
    }
    return m.areaName() + "-" + m.lineName();
  }

  public static String edgeNodeId(Environment env, Machine m) {
    return edgeNodeId(site(env, m.site()), m);
  }

  /** Node id of line-level (node) tags, by the profile of the line's area. */
  public static String lineNodeId(Environment env, Line line) {
    return lineNodeId(site(env, line.site()), line);
  }

  static String lineNodeId(Environment.Site site, Line line) {
    // Plain areas use the area-line form that edgeNodeId also uses for plain machines; all other
    // areas use the site's gateway id.
    return plainSparkplug(site, line.area())
            ? edgeNodeId(line) : gatewayId(site, line.areaName(), line.lineName());
  }

  /** The gateway node id the site assigns to a line. */
  public static String gatewayId(Environment.Site site, String area,
          String line) {
    return site.gatewayId(area, line);
  }

  /** False only when the site's area of that kind has no plain Sparkplug machine. */
  public static boolean plainSparkplug(Environment.Site site, String area) {
    // Only the first area whose kind equals the given name is checked. The result is false just
    // when that area has no SPARKPLUG machine, including when it has none at all. No site, or no
    // matching area, counts as plain.
    if (site == null) {
      return true; // no site configured
    }
    for (Environment.Area a : site.areas()) {
      if (a.kind() != null && a.kind().equals(area)) {
        return a.machines().values().stream()
                .anyMatch(u -> u.profile() == Profile.SPARKPLUG);
      }
    }
    return true;
  }

  /**
   * Linear search by name, returning null when no site matches.
   */
  private static Environment.Site site(Environment env, String name) {
    for (var s : env.sites()) {
      if (s.name().equals(name)) {
        return s;
      }
    }
    return null;
  }

  public static String deviceId(Machine m) {
    // Example: cell "C1" and machine "M2" give "C1-M2"; an Ignition machine in area "A" and line
    // "L" gives "A-L-C1-M2".
    String id = m.cellName() + "-" + m.machineName();
    return m.profile() == Profile.SPARKPLUG_IGNITION
            ? m.areaName() + "-" + m.lineName() + "-" + id // gateway-wide unique
            : id;
  }

  /** Metrics that belong to the node itself, compared by their first path segment. */
  private static final List<String> OWN_METRICS = List.of(
          "bdSeq", "Node Control/Rebirth", "Node Control/Next Server",
          "Node Info/Transmission Version", "Device Control/Rebirth");

  /**
   * Only first segments are compared, so the list acts as bdSeq, Node Control, Node Info and
   * Device Control. That means "Node Control/Scan Rate" and a bare "Node Info" both count. A name
   * without '/' is compared whole.
   */
  public static boolean isNodeOwnMetric(String name) {
    String first = name.substring(0, name.indexOf('/') < 0 ? name.length() : name.indexOf('/'));
    for (String own : OWN_METRICS) {
      if (first.equals(own.substring(0, own.indexOf('/') < 0 ? own.length() : own.indexOf('/')))) {
        return true;
      }
    }
    return false;
  }

  /** Whether the first path segment of the name is a known kind, marking a template definition. */
  public static boolean isTemplateDefinition(String name, Kinds kinds) {
    // Example: if the known kinds include "Press", then "Press/Speed" and "Press" both count as
    // template definitions.
    String first = name.substring(0, name.indexOf('/') < 0 ? name.length() : name.indexOf('/'));
    return kinds.names().contains(first);
  }

  public static String metricName(Tag tag) {
    // Uses the tag name unchanged; NodeSpec.metricName adds the replayed-name and Ignition prefix
    // handling on top of it.
    return tag.name();
  }
}
