/*
 * Builds an in-memory tree of entries from the plant's tags once, in the constructor, and answers
 * paged child queries by turning entries into Node records on demand. Simulated tags go under
 * site, area, line and, optionally, cell and machine levels. Replayed tags go under their topic
 * levels or under a Sparkplug group, edge node and device chain. After building, a counting pass
 * fills tag totals, first leaves and the all-UNS/all-Sparkplug flags, and a pre-order pass fills
 * parents and indexes; roles, subscriptions and targets all read these fields. Sparkplug metric
 * data comes from a lazily built SparkplugIndex that all later calls share.
 */
package de.zentevex.plantfx.ui;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.Format;
import de.zentevex.plantfx.env.Profile;
import de.zentevex.plantfx.mqtt.JsonPublisher;
import de.zentevex.plantfx.namespace.NamespaceEdits;
import de.zentevex.plantfx.namespace.Replayed;
import de.zentevex.plantfx.namespace.SparkplugEdits;
import de.zentevex.plantfx.opcua.PubSubPublisher;
import de.zentevex.plantfx.plant.Line;
import de.zentevex.plantfx.plant.Plant;
import de.zentevex.plantfx.plant.Tag;
import de.zentevex.plantfx.sparkplug.EdgeNode;
import de.zentevex.plantfx.sparkplug.MetricCatalog;
import de.zentevex.plantfx.sparkplug.SparkplugMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The publication namespace of a plant: the ISA-95 tree (Enterprise ≻ Site ≻ Area ≻ Line ≻
 * Cell ≻ Work Unit) that simulated tags are published under, and imported topics replay
 * under, plus the {@link Format}-switched targets, as paginated {@link Node}s.
 * {@link #children(String, int)} returns at most {@link #PAGE} nodes plus the total; the
 * tree is read from the index built once here. Node paths are keys, not labels.
 */
public final class PlantTree {

  /** Children returned per request. */
  static final int PAGE = 500;


  /** Path of the enterprise node. */
  public static final String ENTERPRISE = "/";


  /**
   * @param path  stable key, unique across the tree
   * @param name  display label
   * @param kind  tree level, e.g. {@code enterprise}, {@code site}, {@code area},
   *              {@code line}, {@code cell}, {@code machine}, {@code tag}
   * @param tags  number of tags in the subtree
   */
  public record Node(String path, String name, String kind, String isa95, int tags, boolean leaf,
                     String subscription, TagInfo tag, Sparkplug sparkplug,
                     String sparkplugSubscription, String origin, Boolean opcua) {


    /**
     * Shorthand for nodes without an origin marker or OPC-UA flag; both trailing components become
     * null.
     */
    public Node(String path, String name, String kind, String isa95, int tags, boolean leaf,
                String subscription, TagInfo tag, Sparkplug sparkplug,
                String sparkplugSubscription) {
      this(path, name, kind, isa95, tags, leaf, subscription, tag, sparkplug, sparkplugSubscription, null, null);
    }


    /**
     * Same as the full constructor, with the OPC-UA flag left null.
     */
    public Node(String path, String name, String kind, String isa95, int tags, boolean leaf,
                String subscription, TagInfo tag, Sparkplug sparkplug,
                String sparkplugSubscription, String origin) {
      this(path, name, kind, isa95, tags, leaf, subscription, tag, sparkplug, sparkplugSubscription, origin, null);
    }
  }


  /** Sparkplug role at this node: {@code group}/{@code edgeNode}/{@code device}, or
   * {@code tagFolder} for a grouping without its own namespace level; {@code gateway} is
   * the Ignition gateway id where one applies. */
  public record Sparkplug(String role, String id, boolean bridged, String gateway) {


    /**
     * Shorthand with no gateway id.
     */
    public Sparkplug(String role, String id, boolean bridged) {
      this(role, id, bridged, null);
    }
  }


  public record TagInfo(String kind, String format, String unit, List<String> taps,
                        String topic, String sparkplugTopic, List<String> metrics, String profile) {


    /**
     * Shorthand that leaves the profile label null.
     */
    public TagInfo(String kind, String format, String unit, List<String> taps, String topic, String sparkplugTopic, List<String> metrics) {
      this(kind, format, unit, taps, topic, sparkplugTopic, metrics, null);
    }
  }


  /**
   * One slice of a node's children; total is the full child count, so a caller pages by advancing
   * the offset by PAGE until it reaches total.
   */
  public record Page(List<Node> nodes, int total) {}


  /** A node that can be targeted in the given {@link Format}. */
  public record Target(String path, String kind) {}


  /**
   * Maps a tree kind to its display level; kinds not listed, such as root or tagFolder, get an
   * empty string.
   */
  private static String isa95(String kind) {
    return switch (kind) {
      case "enterprise" -> "Enterprise";
      case "site" -> "Site";
      case "area" -> "Area";
      case "line" -> "Production Line";
      case "cell" -> "Work Cell";
      case "machine" -> "Work Unit";
      case "tag" -> "Data point";
      case "level" -> "Topic level";
      case "group" -> "Sparkplug group";
      case "sparkplug" -> "Sparkplug";
      case "edgeNode" -> "Edge node";
      case "device" -> "Device";
      default -> "";
    };
  }


  /**
   * Mutable tree node: path is the id-based key, pub the label-based publication path (null for
   * simulated tag leaves), and tag is set only on leaves.
   */
  private static final class Entry {

    final String path;
    final String name;
    final String pub;
    final String kind;
    final Tag tag;
    /**
     * kids keeps insertion order for paging, while byName deduplicates children by id so tags
     * sharing a site, area or line reuse one entry.
     */
    final List<Entry> kids = new ArrayList<>();
    final Map<String, Entry> byName = new HashMap<>();
    /**
     * Filled by count(): tags is the number of leaves below, and first is the earliest leaf in
     * child order, which roles, subscriptions and targets use as a representative tag.
     */
    int tags;
    Entry first;


    Entry(String path, String name, String pub, String kind, Tag tag) {
      this.path = path;
      this.name = name;
      this.pub = pub;
      this.kind = kind;
      this.tag = tag;
    }


    /**
     * Publication path made of labels; tag leaves without their own derive it from the
     * parent.
     */
    String pub() {
      // Recursion stops at the first ancestor with a non-null pub, which every non-tag entry has.
      // Example: a leaf named temp under a machine whose pub is S/A/L/C/M yields S/A/L/C/M/temp.
      return pub != null ? pub : parent.pub() + "/" + name;
    }


    /**
     * Set by number(); null only for root.
     */
    Entry parent;

    /** Pre-order number; subtrees are contiguous. */
    int idx;

    /** Whether every tag in the subtree publishes UNS / Sparkplug. */
    boolean allUns;
    boolean allSparkplug;
  }

  private final Environment env;
  private final Plant plant;


  Plant plant() {
    return plant;
  }

  /**
   * Invisible root holding the enterprise as its only child; it takes pre-order index 0, is
   * skipped by withAncestors and receives the grand total in nodeCounts.
   */
  private final Entry root = new Entry("", "", "", "root", null);
  private final Entry enterprise;

  /** Path → entry; includes every ancestor of every tag. */
  private final Map<String, Entry> index = new HashMap<>();

  /**
   * Paths of replayed topic levels that have children, so a leaf at the same path gets a
   * distinct key.
   */
  private final Set<String> namespaceLevels = new HashSet<>();

  /** Tag index → leaf entry. */
  private final Entry[] tagEntry;

  /** Pre-order number → entry, parents precede children — descending = rollup order. */
  private final Entry[] byIndex;


  public PlantTree(Environment env, Plant plant) {
    this.env = env;
    this.plant = plant;
    // Root is indexed under the empty path, so children("") returns the enterprise.
    index.put("", root);
    // A null or blank company falls back to the label enterprise; the path stays ENTERPRISE
    // whatever the label.
    enterprise = new Entry(ENTERPRISE,
        env.company() != null && !env.company().isBlank() ? env.company() : "enterprise",
        ENTERPRISE, "enterprise", null);
    root.kids.add(enterprise);
    index.put(ENTERPRISE, enterprise);
    // Sized by tag count so that positions in plant.tags() line up with the per-tag arrays passed
    // to nodeCounts.
    tagEntry = new Entry[plant.tags().size()];
    for (Tag tag : plant.tags()) {
      // First pass: records every intermediate level of replayed topic tags before any leaf is
      // placed, so namespaceTag detects a collision whatever the tag order. Example: at site S,
      // paths a/b and a/b/c record S/a and S/a/b, so the leaf for a/b becomes S/a/b#.
      if (tag.replayed() instanceof Replayed.Topic) {
        String path = tag.line().site();
        // Limit -1 keeps empty levels, so leading, trailing or doubled slashes produce empty-named
        // levels instead of being dropped.
        String[] levels = tag.path().split("/", -1);
        for (int i = 0; i < levels.length - 1; i++) {
          path += "/" + levels[i];
          namespaceLevels.add(path);
        }
      }
    }
    // Second pass: every tag gets a site entry under the enterprise, and replayed tags branch off
    // into their own namespace below the site.
    for (int position = 0; position < plant.tags().size(); position++) {
      Tag tag = plant.tags().get(position);
      Entry e = enterprise;
      e = child(e, tag.line().site(), "site");
      if (tag.replayed() != null) {
        namespaceTag(e, tag, position);
        continue;
      }
      // Areas, lines, cells and machines are keyed by id but labeled by name, so entries with
      // equal labels stay separate when their ids differ.
      e = child(e, tag.line().area(), tag.line().areaName(), "area");
      e = child(e, tag.line().name(), tag.line().lineName(), "line");
      // Tags without a machine sit directly under their line.
      if (tag.machine() != null) {
        e = child(e, tag.machine().cell(), tag.machine().cellName(), "cell");
        // The machine id is the string form of the machine kind followed by its index; for
        // example, a kind rendered as press with index 2 gives press2.
        e = child(e, tag.machine().kind() + tag.machine().index(), tag.machine().machineName(), "machine");
      }
      String name = tag.name();
      // Simulated leaves use the tag key in the path and the tag name as the label, and leave pub
      // null so pub() derives it from the parent.
      Entry leaf = new Entry(e.path + "/" + tag.key(), name, null, "tag", tag);
      e.kids.add(leaf);
      index.put(leaf.path, leaf);
      tagEntry[position] = leaf;
    }
    // Both passes run only after every entry exists, and the tree never changes afterwards, so
    // totals, first leaves, flags and indexes stay valid.
    count(root);
    List<Entry> order = new ArrayList<>();
    number(root, null, order);
    // byIndex is in pre-order, so a parent always has a lower index than each of its children.
    byIndex = order.toArray(Entry[]::new);
  }


  /**
   * Replayed tags mirror their namespace: topic tags follow their topic levels, metric tags
   * the Sparkplug group/edge node/device hierarchy.
   */
  private void namespaceTag(Entry site, Tag tag, int position) {
    Entry e = site;
    String name;
    if (tag.replayed() instanceof Replayed.Metric m) {
      // Metric tags get a fixed spBv1.0 level under the site, then group, edge node and an
      // optional device; node-level metrics without a device hang directly under the edge node.
      e = child(e, "spBv1.0", "sparkplug");
      e = child(e, m.group(), "group");
      e = child(e, m.node(), "edgeNode");
      if (m.device() != null) e = child(e, m.device(), "device");
      name = m.name();
    } else {
      // Topic tags: every level except the last becomes a level entry, and the last one names the
      // leaf.
      String[] levels = tag.path().split("/", -1);
      for (int i = 0; i < levels.length - 1; i++) {
        e = child(e, levels[i], "level");
      }
      name = levels[levels.length - 1];
    }
    String path = e.path + "/" + name;
    // A leaf whose path equals a topic level of another tag gets a trailing '#' to keep
    // paths unique.
    if (namespaceLevels.contains(path)) path += "#";
    // Replayed leaves carry their key path as pub, so pub() never recurses for them.
    Entry leaf = new Entry(path, name, path, "tag", tag);
    e.kids.add(leaf);
    index.put(leaf.path, leaf);
    tagEntry[position] = leaf;
  }


  /**
   * Depth-first pre-order walk: parent links and indexes are assigned as entries are appended,
   * giving each subtree a contiguous index range that starts at its own index.
   */
  private static void number(Entry e, Entry parent, List<Entry> order) {
    e.parent = parent;
    e.idx = order.size();
    order.add(e);
    for (Entry k : e.kids) number(k, e, order);
  }


  /** Number of namespace nodes, root included. */
  int size() {
    return byIndex.length;
  }


  /** Per-node totals of the per-tag counts, each node summing its whole subtree. */
  long[] nodeCounts(long[] tagCounts) {
    long[] out = new long[byIndex.length];
    // Adds each tag's count to its leaf. When the two arrays differ in length, the extra tags or
    // extra counts are ignored.
    for (int i = 0; i < tagEntry.length && i < tagCounts.length; i++) {
      out[tagEntry[i].idx] += tagCounts[i];
    }
    // Walks indexes downward, adding each node into its parent; because each child's index is
    // above its parent's, a child's total is complete before it is added. Example: leaves 5 and 6
    // with counts 3 and 4 under node 4 give out[4] = 7, and index 0 ends with the grand total.
    for (int i = byIndex.length - 1; i > 0; i--) {
      out[byIndex[i].parent.idx] += out[i];
    }
    return out;
  }


  /** Indexes of a node and all its ancestors, root excluded. */
  int[] withAncestors(String path) {
    // Follows parent links upward and stops before root, so the result runs from the node to the
    // enterprise; an unknown path gives an empty array.
    Entry e = index.get(path);
    List<Integer> out = new ArrayList<>();
    for (; e != null && e != root; e = e.parent) out.add(e.idx);
    return out.stream().mapToInt(Integer::intValue).toArray();
  }


  String pathAt(int idx) {
    // The index must be below size(); anything else throws ArrayIndexOutOfBoundsException.
    return byIndex[idx].path;
  }


  /**
   * Nodes that can be targeted in the given format: lines and machines publishing it, and
   * in replayed namespaces edge nodes and devices (Sparkplug) or all-UNS topic levels.
   */
  public List<Target> targets(Format format) {
    // The walk starts at the enterprise, so root is never a candidate, and results come in
    // pre-order.
    List<Target> out = new ArrayList<>();
    collectTargets(enterprise, format, out);
    return out;
  }


  private static void collectTargets(Entry e, Format format, List<Target> out) {
    // Tag leaves are never targets, and recursion stops at them.
    if (e.tag != null) return;
    // The subtree's first leaf decides whether the namespace is replayed and which line or machine
    // flags apply; entries with no tags below have no first leaf and never fit.
    Tag t = e.first == null ? null : e.first.tag;
    boolean fits = false;
    if (t != null && t.replayed() != null) {
      // Imported namespace: Sparkplug at edge node and device level, otherwise at topic
      // levels whose tags are all UNS.
      fits = format == Format.SPARKPLUG
          ? (e.kind.equals("edgeNode") || e.kind.equals("device"))
          : e.kind.equals("level") && e.allUns;
    } else if (t != null && e.kind.equals("line")) {
      // Formats other than SPARKPLUG and OPCUA fall back to the UNS flag.
      fits = format == Format.SPARKPLUG ? t.line().sparkplug() :
          format == Format.OPCUA ? t.line().opcua() : t.line().uns();
    } else if (t != null && e.kind.equals("machine")) {
      fits = format == Format.SPARKPLUG ? t.machine().sparkplug() :
          format == Format.OPCUA ? t.machine().opcua() : t.machine().uns();
    }
    if (fits) out.add(new Target(e.path, e.kind));
    // Children are visited whether or not this node fits, so a line and its machines can both be
    // listed.
    for (Entry k : e.kids) collectTargets(k, format, out);
  }


  private Entry child(Entry parent, String name, String kind) {
    // Uses one value as both id and label; sites and replayed namespace levels are created this
    // way.
    return child(parent, name, name, kind);
  }


  /**
   * Child lookup by a stable id that may differ from the node label: paths hold ids,
   * publication paths hold labels.
   */
  private Entry child(Entry parent, String id, String label, String kind) {
    // Looks up by id under this parent only; the first call creates the entry, and later tags
    // reuse it.
    Entry e = parent.byName.get(id);
    if (e == null) {
      // Children of the enterprise get the bare id as path and the bare label as pub, so site
      // paths and pubs have no leading slash; deeper entries append to the parent's path and pub.
      e = new Entry(parent == enterprise ? id : parent.path + "/" + id, label,
          parent == enterprise ? label : parent.pub + "/" + label, kind, null);
      parent.byName.put(id, e);
      parent.kids.add(e);
      index.put(e.path, e);
    }
    return e;
  }


  /**
   * Post-order: leaves count 1 and seed first and both flags from their tag, while inner entries
   * sum their children and AND the flags. An inner entry without kids keeps both flags true, a
   * total of 0 and a null first.
   */
  private int count(Entry e) {
    if (e.tag != null) {
      e.tags = 1;
      e.first = e;
      e.allUns = e.tag.uns();
      e.allSparkplug = e.tag.sparkplug();
      return 1;
    }
    int n = 0;
    e.allUns = true;
    e.allSparkplug = true;
    for (Entry k : e.kids) {
      n += count(k);
      // Childless subtrees have no first, so the earliest subtree that has a leaf provides it.
      if (e.first == null) e.first = k.first;
      e.allUns &= k.allUns;
      e.allSparkplug &= k.allSparkplug;
    }
    e.tags = n;
    return n;
  }


  private Node node(Entry e) {
    TagInfo info = null;
    // Replayed leaves default to the JSON profile label; metric leaves report a one-metric list
    // and an NDATA topic, or a DDATA topic with the device appended when a device is present.
    if (e.tag != null && e.tag.replayed() != null) {
      Tag t = e.tag;
      List<String> metrics = null;
      String spTopic = null;
      String profile = Profile.JSON.label();
      if (t.replayed() instanceof Replayed.Metric m) {
        metrics = List.of(m.name());
        spTopic = "spBv1.0/" + m.group() + (m.device() == null
            ? "/NDATA/" + m.node() : "/DDATA/" + m.node() + "/" + m.device());
        // The SPARKPLUG_IGNITION profile applies only when the line is Sparkplug and the lazily
        // built index flags that line.
        Profile real = t.line().sparkplug() && namespaceIgnition(t)
            ? Profile.SPARKPLUG_IGNITION : Profile.SPARKPLUG;
        profile = real.label();
      }
      // The main topic is the Sparkplug topic for Sparkplug tags and the UNS topic otherwise; the
      // separate Sparkplug topic stays null for topic tags.
      info = new TagInfo("namespace", t.sparkplug() ? "sparkplug" : "json", t.unit(),
          tapPaths(t), t.sparkplug() ? spTopic : unsTopic(t), spTopic, metrics, profile);
    } else if (e.tag != null) {
      Tag t = e.tag;
      // Format precedence is bridged, then UNS, Sparkplug and PubSub, with opcua as the remaining
      // case; a tag that is both UNS and Sparkplug reports json.
      String format = t.bridged() ? "bridged" : t.uns() ? "json" : t.sparkplug() ? "sparkplug"
          : t.pubsub() ? "pubsub" : "opcua";
      List<String> taps = tapPaths(t);
      String spTopic = t.sparkplug() ? sparkplugTopic(t) : null;
      List<String> metrics = null;
      if (t.sparkplug()) {
        metrics = new ArrayList<>();
        // Metric names come from the lazily built index; a tag missing from it gets an empty list
        // rather than null.
        for (MetricCatalog.Def d : sparkplug().defs.getOrDefault(t, List.of())) {
          metrics.add(d.name());
        }
      }
      // The machine's profile; otherwise JSON for non-Sparkplug tags, else plain or
      // Ignition Sparkplug by site and area.
      Profile profile = t.machine() != null ? t.machine().profile()
          : !t.sparkplug() ? Profile.JSON
          : SparkplugMapping.plainSparkplug(site(t.line().site()), t.line().area())
          ? Profile.SPARKPLUG : Profile.SPARKPLUG_IGNITION;
      // The kind name is lower-cased with Locale.ROOT so the result does not depend on the default
      // locale. The main topic prefers UNS, then the PubSub data topic, then the Sparkplug topic,
      // which may be null.
      info = new TagInfo(t.kind().name().toLowerCase(Locale.ROOT), format, t.unit(), taps,
          t.uns() ? unsTopic(t) : t.pubsub() ? PubSubPublisher.dataTopic(env.company(), t)
              : spTopic, spTopic,
          metrics == null ? null : List.copyOf(metrics), profile.label());
    }
    // The Sparkplug subscription is reported only where it differs from the main one.
    String subscription = subscription(e);
    String sp = sparkplugSubscription(e);
    // The first leaf stands for the subtree; for a tag leaf it is the leaf itself.
    Tag first = e.first == null ? null : e.first.tag;
    // Set for lines and machines that publish OPC-UA.
    Boolean opcua = first != null && first.replayed() == null && (
        (e.kind.equals("line") && first.line().opcua())
            || (e.kind.equals("machine") && first.machine() != null
            && first.machine().opcua())) ? true : null;
    // leaf is true only for tag entries; an inner entry with no tags below is still not a leaf.
    return new Node(e.path, e.name, e.kind, isa95(e.kind), e.tags, e.tag != null,
        subscription, info, role(e), sp != null && !sp.equals(subscription) ? sp : null,
        origin(e), opcua);
  }


  /** Edited/copied origin of a replayed publication point; originals carry no marker. */
  private String origin(Entry e) {
    // A tag leaf uses its own tag and inner entries use their first leaf; simulated tags and sites
    // without a namespace get no origin.
    Tag t = e.tag != null ? e.tag : e.first == null ? null : e.first.tag;
    if (t == null || t.replayed() == null) return null;
    Environment.Site s = site(t.line().site());
    if (s == null || s.namespace() == null) return null;
    String key;
    if (t.replayed() instanceof Replayed.Metric m) {
      // The key depends on the level: the full metric key at a leaf, group and node at an edge
      // node, and the device added at a device; group and spBv1.0 entries have no key.
      key = switch (e.kind) {
        case "tag" -> SparkplugEdits.metricKey(m.group(), m.node(), m.device(), m.name());
        case "edgeNode" -> SparkplugEdits.key(m.group(), m.node(), null);
        case "device" -> SparkplugEdits.key(m.group(), m.node(), m.device());
        default -> null;
      };
    } else {
      // Topic namespaces mark only leaves, keyed by their topic.
      key = e.tag != null && t.replayed() instanceof Replayed.Topic r ? r.topic() : null;
    }
    if (key == null) return null;
    NamespaceEdits.Origin o = s.namespace().origin(key);
    // A copied origin wins over edited.
    return o.kind().equals("copied") ? "copied" : o.edited() ? "edited" : null;
  }


  /** Whether the replayed tag's line is served by an Ignition Sparkplug node. */
  private boolean namespaceIgnition(Tag t) {
    // Lines absent from the index count as false.
    return sparkplug().ignition.getOrDefault(t.line(), false);
  }


  /** The Sparkplug subscription covering a node's subtree, or null. */
  private String sparkplugSubscription(Entry e) {
    Tag t = e.first == null ? null : e.first.tag;
    if (t == null) return null;
    if (t.replayed() != null) return namespaceSparkplugSubscription(e);
    String group = groupOf(t.line().site());
    // The + wildcard fills the Sparkplug message-type level, so each pattern covers every message
    // type of the node.
    String prefix = "spBv1.0/" + group + "/+/";
    return switch (e.kind) {
      case "tag" -> !t.sparkplug() ? null
          : t.machine() == null ? prefix + nodeOf(t) // line tag: no device in the path
          : prefix + nodeOf(t) + "/" + SparkplugMapping.deviceId(t.machine());
      // Machines that do not publish Sparkplug get no pattern, and cells fall through to the
      // default and get none.
      case "machine" -> t.machine().sparkplug()
          ? prefix + nodeOf(t) + "/" + SparkplugMapping.deviceId(t.machine()) : null;
      // Areas and lines get a node-wide pattern only when role() makes them an edge node.
      case "line", "area" -> {
        Sparkplug role = role(e);
        yield role != null && role.role().equals("edgeNode")
            ? prefix + role.id() + "/#" : null;
      }
      case "site" -> {
        Environment.Site site = site(t.line().site());
        yield site != null && site.hasSparkplug() ? "spBv1.0/" + group + "/#" : null;
      }
      default -> null;
    };
  }


  /** Sparkplug subscription of a replayed namespace node; null unless its whole subtree
   * is Sparkplug. */
  private static String namespaceSparkplugSubscription(Entry e) {
    // The pattern is shaped from the subtree's first metric tag, which is representative only
    // because the whole subtree is Sparkplug. Example: group G, node N and device D give
    // spBv1.0/G/+/N/D at the device and the same string at its leaves.
    if (!e.allSparkplug || !(e.first.tag.replayed() instanceof Replayed.Metric m)) return null;
    return switch (e.kind) {
      // The spBv1.0 entry uses a group-wide pattern only when it holds a single group.
      case "sparkplug" -> e.kids.size() == 1 ? "spBv1.0/" + m.group() + "/#" : null;
      case "group" -> "spBv1.0/" + m.group() + "/#";
      case "edgeNode" -> "spBv1.0/" + m.group() + "/+/" + m.node() + "/#";
      case "device" -> "spBv1.0/" + m.group() + "/+/" + m.node() + "/" + m.device();
      case "tag" -> "spBv1.0/" + m.group() + "/+/" + m.node()
          + (m.device() == null ? "" : "/" + m.device());
      default -> null;
    };
  }


  private String nodeOf(Tag t) {
    // Machines publishing Sparkplug are their own edge node; otherwise the line's node id is used.
    return t.machine() != null && t.machine().sparkplug()
        ? SparkplugMapping.edgeNodeId(env, t.machine())
        : SparkplugMapping.lineNodeId(env, t.line());
  }


  /** Sparkplug role of an entry, derived from its first tag. */
  private Sparkplug role(Entry e) {
    Tag t = e.first == null ? null : e.first.tag;
    if (t == null) return null;
    // In replayed namespaces, group, edge node and device entries report their own name as id and
    // are never bridged; other levels have no role.
    if (t.replayed() != null) {
      return switch (e.kind) {
        case "group", "edgeNode", "device" -> new Sparkplug(e.kind, e.name,
            false);
        default -> null;
      };
    }
    Environment.Site site = site(t.line().site());
    // Edge nodes per site unless the site's Sparkplug settings say otherwise.
    Environment.EdgeNodePer per = site != null && site.sparkplug() != null
        ? site.sparkplug().gatewayPer() : Environment.EdgeNodePer.SITE;
    return switch (e.kind) {
      // A site with Sparkplug is a group, and it names a gateway only when edge nodes run per site
      // and some machine on the site has the SPARKPLUG_IGNITION profile.
      case "site" -> site != null && site.hasSparkplug()
          ? new Sparkplug("group", SparkplugMapping.groupId(env, site), false,
          per == Environment.EdgeNodePer.SITE && hasIgnition(site, null)
              ? site.gatewayId(null, null) : null) : null;
      // An area is an edge node only in per-area mode when the area has such a machine; its id is
      // the gateway id built from the area name.
      case "area" -> site != null && per == Environment.EdgeNodePer.AREA
          && hasIgnition(site, t.line().area())
          ? new Sparkplug("edgeNode", site.gatewayId(t.line().areaName(), null), false) : null;
      case "line" -> {
        // Non-Sparkplug lines and unknown sites have no role.
        if (!t.line().sparkplug() || site == null) yield null;
        String area = t.line().area();
        boolean ignition = hasIgnition(site, area);
        String gateway = ignition ? site.gatewayId(t.line().areaName(), t.line().lineName()) : null;
        // When any machine in the line's area has the plain SPARKPLUG profile, the line is its own
        // edge node, with a gateway id only in per-line mode.
        yield hasPlain(site, area)
            ? new Sparkplug("edgeNode", SparkplugMapping.edgeNodeId(t.line()), false,
                per == Environment.EdgeNodePer.LINE ? gateway : null)
            // Without plain machines the line is a folder on the gateway unless the
            // gateway runs per line.
            : new Sparkplug(per == Environment.EdgeNodePer.LINE ? "edgeNode" : "tagFolder",
                gateway, false);
      }
      // Machines publishing Sparkplug are devices, and bridged follows the machine's flag.
      case "machine" -> t.machine().sparkplug()
          ? new Sparkplug("device", SparkplugMapping.deviceId(t.machine()), t.machine().bridged())
          : null;
      default -> null;
    };
  }


  /** Whether the site (or only the given area) has a machine with the Ignition Sparkplug
   * profile. */
  private static boolean hasIgnition(Environment.Site site, String area) {
    // Areas are matched by their kind against the given area id; a null area matches every area.
    return site.areas().stream().filter(a -> area == null || area.equals(a.kind()))
        .anyMatch(a -> a.machines().values().stream()
            .anyMatch(u -> u.profile() == Profile.SPARKPLUG_IGNITION));
  }


  /** Whether the area has a machine with the plain Sparkplug profile. */
  private static boolean hasPlain(Environment.Site site, String area) {
    // Unlike hasIgnition, the area must not be null here.
    return site.areas().stream().filter(a -> area.equals(a.kind()))
        .anyMatch(a -> a.machines().values().stream()
            .anyMatch(u -> u.profile() == Profile.SPARKPLUG));
  }


  private Environment.Site site(String name) {
    // Linear search by name; the first match wins, and an unknown name gives null.
    return env.sites().stream().filter(s -> s.name().equals(name)).findFirst().orElse(null);
  }


  /** Sparkplug group id of a site, or null for an unknown site. */
  private String groupOf(String site) {
    Environment.Site s = site(site);
    return s == null ? null : SparkplugMapping.groupId(env, s);
  }


  private String unsTopic(Tag tag) {
    Environment.Site s = site(tag.line().site());
    // An unknown site passes a null root topic to the publisher.
    return JsonPublisher.topic(s == null ? null : s.rootTopic(), tag);
  }


  private String sparkplugTopic(Tag tag) {
    String group = groupOf(tag.line().site());
    String node = nodeOf(tag);
    // Line tags publish NDATA from their node, and machine tags publish DDATA with the device id
    // appended.
    return tag.machine() == null ? "spBv1.0/" + group + "/NDATA/" + node
        : "spBv1.0/" + group + "/DDATA/" + node + "/" + SparkplugMapping.deviceId(tag.machine());
  }


  /**
   * The node's subtree as a subscription pattern, available only when every tag below
   * publishes UNS or every tag below publishes Sparkplug: the tag's concrete topic at a tag
   * node, otherwise a pattern ending in {@code #}; null for mixed subtrees.
   */
  private String subscription(Entry e) {
    Entry leaf = e.first;
    // Mixed subtrees and entries with no tags below get no pattern.
    if (leaf == null || !(e.allUns || e.allSparkplug)) return null;
    Tag tag = leaf.tag;
    // The enterprise is checked before the replayed branch, so it always derives from the site
    // patterns.
    if (e == enterprise) return enterpriseSubscription();
    if (tag.replayed() != null) return namespaceSubscription(e);
    if (e.allUns) {
      String topic = unsTopic(tag);
      if (e.tag != null) return topic;
      // A site strips the tag's published path from its topic. Example: topic root/a/b/t with
      // published path a/b/t gives root/#.
      if (e.kind.equals("site")) return topic.substring(0, topic.length() - tag.publishedPath().length()) + "#";
      // Strip the leaf's levels below this node from its topic.
      String tail = leaf.pub().substring(e.pub().length() + 1);
      // Example: a leaf pub S/A/L/C/M/temp under line pub S/A/L gives tail C/M/temp, so topic
      // x/y/C/M/temp becomes x/y/#; a topic that does not end in the tail yields null.
      return topic.endsWith("/" + tail) ? topic.substring(0, topic.length() - tail.length()) + "#" : null;
    }
    // Reached only when every tag below publishes Sparkplug.
    String group = groupOf(tag.line().site());
    return switch (e.kind) {
      case "site" -> "spBv1.0/" + group + "/#";
      case "area", "line" -> {
        Sparkplug role = role(e);
        yield role != null && role.role().equals("edgeNode")
            ? "spBv1.0/" + group + "/+/" + role.id() + "/#" : null;
      }
      // cells, machines and tags: their edge node
      default -> "spBv1.0/" + group + "/+/" + nodeOf(tag) + "/#";
    };
  }


  /** Subscription pattern of a replayed namespace node. */
  private String namespaceSubscription(Entry e) {
    // A site takes the pattern of its single child; with several children it has none.
    if (e.allSparkplug) {
      return e.kind.equals("site") ? (e.kids.size() == 1
          ? namespaceSparkplugSubscription(e.kids.get(0)) : null)
          : namespaceSparkplugSubscription(e);
    }
    Tag tag = e.first.tag;
    // Here every tag below publishes UNS, so a leaf uses its own topic.
    if (e.tag != null) return unsTopic(tag);
    if (e.kind.equals("level")) {
      String site = tag.line().site();
      // A level's pattern is its path below the site. Example: site S and level path S/a/b give
      // a/b/#.
      return e.path.substring(site.length() + 1) + "/#";
    }
    if (e.kind.equals("site")) {
      // Folds the children's first-level names. A single child S/a gives a/#; distinct children
      // such as S/a and S/b share no level, which gives an empty prefix and null.
      String common = null;
      for (Entry k : e.kids) {
        if (k.tag != null) return null; // a tag directly under the site: no pattern
        String level = k.path.substring(e.path.length() + 1);
        common = common == null ? level : commonLevels(common, level);
      }
      return common == null || common.isEmpty() ? null : common + "/#";
    }
    return null;
  }


  /** Common prefix of all site UNS patterns, widened to the company level. */
  private String enterpriseSubscription() {
    String common = null;
    for (Entry site : enterprise.kids) {
      String filter = subscription(site);
      // Every site must have a UNS pattern ending in /#; a missing or Sparkplug pattern means no
      // enterprise pattern.
      if (filter == null || filter.startsWith("spBv1.0/") || !filter.endsWith("/#")) return null;
      String root = filter.substring(0, filter.length() - 2);
      // Example: site patterns c/s1/# and c/s2/# give common c; with company c, a common prefix of
      // c/x is widened to c.
      common = common == null ? root : commonLevels(common, root);
      if (common.isEmpty()) return null;
    }
    // An enterprise without sites has no pattern.
    if (common == null) return null;
    String company = env.company();
    if (company != null && (common.equals(company) || common.startsWith(company + "/"))) {
      common = company;
    }
    return common + "/#";
  }


  /**
   * Compares whole levels rather than characters. Example: a/bc/d and a/b/d give a, while a and b
   * give an empty string.
   */
  private static String commonLevels(String a, String b) {
    String[] x = a.split("/", -1);
    String[] y = b.split("/", -1);
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < Math.min(x.length, y.length) && x[i].equals(y[i]); i++) {
      out.append(i == 0 ? "" : "/").append(x[i]);
    }
    return out.toString();
  }


  /** At most {@link #PAGE} children plus the total count; unknown or tag paths are empty. */
  public Page children(String path, int offset) {
    Entry e = index.get(path);
    if (e == null || e.tag != null) return new Page(List.of(), 0);
    // Negative offsets clamp to 0, and offsets past the end give an empty page that still reports
    // the real total.
    int from = Math.min(Math.max(offset, 0), e.kids.size());
    int to = Math.min(from + PAGE, e.kids.size());
    List<Node> nodes = new ArrayList<>(to - from);
    for (Entry k : e.kids.subList(from, to)) nodes.add(node(k));
    // Nodes are built fresh on every request, so topic, role and site lookups rerun for each page.
    return new Page(List.copyOf(nodes), e.kids.size());
  }


  /** Tap paths of all tags below a node, in tree order. */
  public List<String> tagPaths(String path) {
    // An unknown path gives an empty list, and a tag path gives that tag's own taps.
    Entry e = index.get(path);
    if (e == null) return List.of();
    List<String> out = new ArrayList<>();
    collect(e, out);
    return out;
  }


  private void collect(Entry e, List<String> out) {
    if (e.tag != null) out.addAll(tapPaths(e.tag));
    else for (Entry k : e.kids) collect(k, out);
  }


  /** Resolved tap topics of a tag: UNS plus one per Sparkplug catalog metric. */
  private List<String> tapPaths(Tag tag) {
    List<String> out = new ArrayList<>();
    // A tag that is both UNS and Sparkplug lists the UNS topic first.
    if (tag.uns()) out.add(unsTopic(tag));
    if (tag.sparkplug()) out.addAll(sparkplug().paths.getOrDefault(tag, List.of()));
    return out;
  }


  /** Per-tag Sparkplug metrics and tap paths, and the Ignition flag of replayed lines,
   * built lazily from the mapping. */
  private record SparkplugIndex(Map<Tag, List<MetricCatalog.Def>> defs,
                                Map<Tag, List<String>> paths,
                                Map<Line, Boolean> ignition) {}

  /**
   * Volatile, so an index published by one thread is seen fully built by others; two threads may
   * both build it, and the last write is kept.
   */
  private volatile SparkplugIndex sparkplugIndex;

  private SparkplugIndex sparkplug() {
    SparkplugIndex m = sparkplugIndex;
    if (m == null) {
      // Identity maps match only the very Tag and Line instances the mapping returned, not equal
      // copies.
      Map<Tag, List<MetricCatalog.Def>> defs = new IdentityHashMap<>();
      Map<Tag, List<String>> paths = new IdentityHashMap<>();
      Map<Line, Boolean> ignition = new HashMap<>();
      for (SparkplugMapping.NodeSpec spec : SparkplugMapping.of(env, plant)) {
        MetricCatalog catalog = MetricCatalog.of(spec);
        // Node-level tags and every device's tags are handled alike.
        List<Tag> tags = new ArrayList<>(spec.nodeTags());
        for (SparkplugMapping.DeviceSpec d : spec.devices()) tags.addAll(d.tags());
        for (Tag t : tags) {
          // A replayed line takes the ignition flag of the last spec that lists one of its tags.
          if (t.replayed() != null) ignition.put(t.line(), spec.ignition());
          List<String> ps = new ArrayList<>();
          for (MetricCatalog.Def d : catalog.of(t)) ps.add(EdgeNode.tapPath(spec, d));
          // catalog.of is called twice per tag, once for the tap paths and once for the copied
          // definition list.
          defs.put(t, List.copyOf(catalog.of(t)));
          paths.put(t, List.copyOf(ps));
        }
      }
      m = new SparkplugIndex(defs, paths, ignition);
      sparkplugIndex = m;
    }
    return m;
  }
}
