/*
 * Builds, once per edge node, the ordered list of Sparkplug metric definitions its tags publish,
 * giving each a node-wide unique alias and a fixed position in one flat list. of walks the node
 * tags first and then each device's tags in spec order. Each tag is expanded into one or more Defs
 * by its kind through defs and a Maker callback, and the results are indexed by tag and by device.
 * Every replayed alias must be reserved before the first alias is handed out. standalone reuses
 * the same expansion for a single tag outside any node, with alias 0.
 */
package de.zentevex.plantfx.sparkplug;

import de.zentevex.plantfx.namespace.Replayed;
import de.zentevex.plantfx.plant.Tag;
import de.zentevex.plantfx.plant.ValueType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.tahu.protobuf.SparkplugBProto;

/**
 * A node's full Sparkplug metric set and what each metric samples.
 * Node metrics come first, then the metrics of each device in order.
 * Collections are immutable and built once.
 */
public final class MetricCatalog {

  /**
   * Which sampled quantity a Def carries: COUNTERS tags yield GOOD, SCRAP and REWORK, ALARMS tags
   * yield ALARM_LIST and ALARM_COUNT, OEE tags yield the four OEE parts, and every other kind
   * yields a single VALUE.
   */
  public enum Part {
    VALUE, GOOD, SCRAP, REWORK, ALARM_LIST, ALARM_COUNT, OEE, AVAILABILITY, PERFORMANCE, QUALITY
  }

  /** One metric. device -1 belongs to the edge node, otherwise the device index. */
  public record Def(String name, long alias, SparkplugBProto.DataType type, int device,
          int index, Tag tag, Part part, String unit) {
  }

  private final List<Def> all;
  private final List<Def> node;
  private final List<List<Def>> devices;
  /**
   * Per tag, its Defs in creation order; tags that are not in the spec have no entry.
   */
  private final Map<Tag, List<Def>> byTag;
  /**
   * Highest alias in all, or 0 when the node has no metrics at all.
   */
  private final long maxAlias;

  private MetricCatalog(List<Def> all, List<Def> node, List<List<Def>> devices,
          Map<Tag, List<Def>> byTag, long maxAlias) {
    this.maxAlias = maxAlias;
    this.all = all;
    this.node = node;
    this.devices = devices;
    this.byTag = byTag;
  }

  public static MetricCatalog of(SparkplugMapping.NodeSpec spec) {
    // Replayed tags keep their alias; all others get the lowest number not
    // taken by a replayed alias or claimed before, so every alias is unique node-wide.
    List<Def> all = new ArrayList<>();
    Map<Tag, List<Def>> byTag = new HashMap<>();
    var aliases = new Aliases();
    // All replayed aliases of the node and of every device are reserved before any of() call, so a
    // tag handled earlier can never take a number that a later replayed tag needs. Example:
    // replayed aliases 1 and 3 leave 2, then 4 and 5, for the other metrics.
    spec.nodeTags().forEach(aliases::take);
    spec.devices().forEach(d -> d.tags().forEach(aliases::take));
    List<Def> node = add(spec, spec.nodeTags(), -1, all, byTag, aliases);
    List<List<Def>> devices = new ArrayList<>();
    for (int i = 0; i < spec.devices().size(); i++) {
      devices.add(add(spec, spec.devices().get(i).tags(), i, all, byTag, aliases));
    }
    long max = all.stream().mapToLong(Def::alias).max().orElse(0);
    return new MetricCatalog(List.copyOf(all), node, List.copyOf(devices),
            Collections.unmodifiableMap(byTag), max);
  }

  /** Aliases must be unique on a node, so track reserved and claimed ones. */
  private static final class Aliases {
    /**
     * Aliases reserved by replayed tags; taken is filled only by take, before any alias is handed
     * out.
     */
    final Set<Long> taken = new HashSet<>();
    long next = 1;

    void take(Tag tag) {
      if (tag.replayed() instanceof Replayed.Metric m
              && m.alias() != null) {
        taken.add(m.alias());
      }
    }

    /**
     * Aliases already handed out; nothing is ever removed, so no alias is returned twice.
     */
    final Set<Long> claimed = new HashSet<>();

    long of(Tag tag) {
      if (tag.replayed() instanceof Replayed.Metric m) {
        // claimed.add fails when this alias has already been handed out, for example to the second
        // Def of a multi-metric replayed tag or to another replayed tag with the same alias; that
        // Def then falls through to the lowest free number.
        if (m.alias() != null && claimed.add(m.alias())) {
          return m.alias();
        }
      }
      // next only grows, so the scan never revisits a number below it and each call stays cheap.
      while (taken.contains(next) || claimed.contains(next)) {
        next++;
      }
      claimed.add(next);
      return next++;
    }
  }

  private interface Maker {
    void make(String name, SparkplugBProto.DataType type, Part part, String unit);
  }

  private static List<Def> add(SparkplugMapping.NodeSpec spec, List<Tag> tags, int device,
          List<Def> all, Map<Tag, List<Def>> byTag, Aliases aliases) {
    List<Def> scope = new ArrayList<>();
    for (Tag tag : tags) {
      List<Def> defs = new ArrayList<>();
      defs(tag, spec.metricName(tag), (name, type, part, unit) -> {
        // index is all.size() before the add, so it equals the Def's position in all across the
        // node and every device. aliases.of runs once per Def, not once per tag. A null unit
        // becomes "".
        var d = new Def(name, aliases.of(tag), type, device, all.size(), tag, part,
                unit == null ? "" : unit);
        all.add(d);
        defs.add(d);
      });
      // put replaces any earlier entry, so a tag listed twice keeps only its last Defs here, while
      // both sets stay in all.
      byTag.put(tag, List.copyOf(defs));
      scope.addAll(defs);
    }
    return List.copyOf(scope);
  }

  /** The Def list of one tag used outside a published spec, with alias 0. */
  public static List<Def> standalone(Tag tag, String name) {
    List<Def> defs = new ArrayList<>();
    // Here index counts only within this one tag, and device is always -1.
    defs(tag, name, (n, type, part, unit)
            -> defs.add(new Def(n, 0, type, -1, defs.size(), tag, part,
                    unit == null ? "" : unit)));
    return List.copyOf(defs);
  }

  private static void defs(Tag tag, String name, Maker m) {
    switch (tag.kind()) {
      // A NAMESPACE tag must carry a Replayed.Metric, and its datatype string must name a DataType
      // constant exactly, or valueOf throws IllegalArgumentException.
      case NAMESPACE -> m.make(name, SparkplugBProto.DataType.valueOf(
              ((Replayed.Metric) tag.replayed()).datatype()), Part.VALUE, tag.unit());
      case READING -> m.make(name, tag.valueType() == ValueType.INT
              ? SparkplugBProto.DataType.Int64 : SparkplugBProto.DataType.Double,
              Part.VALUE, tag.unit());
      case STATE -> m.make(name, tag.valueType() == ValueType.BOOLEAN
              ? SparkplugBProto.DataType.Boolean : SparkplugBProto.DataType.String,
              Part.VALUE, "");
      case COUNTERS -> {
        m.make(name + "/Good", SparkplugBProto.DataType.Int64, Part.GOOD, "");
        m.make(name + "/Scrap", SparkplugBProto.DataType.Int64, Part.SCRAP, "");
        m.make(name + "/Rework", SparkplugBProto.DataType.Int64, Part.REWORK, "");
      }
      case ALARMS -> {
        m.make(name, SparkplugBProto.DataType.String, Part.ALARM_LIST, "");
        // The count metric sits beside the list under the same parent path: "L1/Alarms" gives
        // "L1/Count", and a name with no slash gives just "Count".
        m.make(parent(name) + "Count", SparkplugBProto.DataType.Int32, Part.ALARM_COUNT, "");
      }
      case OEE -> {
        m.make(name + "/Value", SparkplugBProto.DataType.Double, Part.OEE, "");
        m.make(name + "/Availability", SparkplugBProto.DataType.Double, Part.AVAILABILITY, "");
        m.make(name + "/Performance", SparkplugBProto.DataType.Double, Part.PERFORMANCE, "");
        m.make(name + "/Quality", SparkplugBProto.DataType.Double, Part.QUALITY, "");
      }
      case STATUS, TEXT, RECIPE, REPORT -> m.make(name, SparkplugBProto.DataType.String, Part.VALUE, "");
      case SPECTRUM, IMAGE -> m.make(name, SparkplugBProto.DataType.Bytes, Part.VALUE, "");
    }
  }

  /**
   * Keeps everything up to and including the last '/'; with no slash, lastIndexOf returns -1 and
   * the result is empty.
   */
  private static String parent(String name) {
    return name.substring(0, name.lastIndexOf('/') + 1);
  }

  public List<Def> all() {
    return all;
  }

  public List<Def> nodeMetrics() {
    return node;
  }

  public List<Def> deviceMetrics(int device) {
    // Index is the device's position in the spec; an index outside that range throws
    // IndexOutOfBoundsException.
    return devices.get(device);
  }

  /** All metrics one tag publishes, empty for tags not in this catalog. */
  public List<Def> of(Tag tag) {
    return byTag.getOrDefault(tag, List.of());
  }

  public int size() {
    return all.size();
  }

  public long maxAlias() {
    return maxAlias;
  }
}
