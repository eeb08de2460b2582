/*
 * Turns the current simulated state of machines and lines into the Sparkplug metric values of one
 * tag, one array slot per Def that MetricCatalog produced for that tag. Machine tags read their
 * MachineBehaviour and line-level tags their LineBehaviour. Values come either straight from
 * Values and the behaviours, or from the JSON payload that JsonPayloads renders for the tag, which
 * is parsed and split up by Def part. The Def list must belong to the same tag, because slots are
 * filled by index and by part.
 */
package de.zentevex.plantfx.sparkplug;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.zentevex.plantfx.behaviour.Counters;
import de.zentevex.plantfx.behaviour.LineBehaviour;
import de.zentevex.plantfx.behaviour.MachineBehaviour;
import de.zentevex.plantfx.behaviour.Values;
import de.zentevex.plantfx.json.JsonPayloads;
import de.zentevex.plantfx.plant.Kind;
import de.zentevex.plantfx.plant.Line;
import de.zentevex.plantfx.plant.Machine;
import de.zentevex.plantfx.plant.Tag;
import de.zentevex.plantfx.plant.ValueType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Evaluates what the tags of the Sparkplug spec currently show, one value
 * per metric of a tag.
 */
public final class MetricSampler {

  private static final ObjectMapper JSON = new ObjectMapper();

  private final Map<Machine, MachineBehaviour> machines;
  private final Map<Line, LineBehaviour> lines;
  private final JsonPayloads payloads;

  public MetricSampler(Map<Machine, MachineBehaviour> machines, Map<Line, LineBehaviour> lines,
          JsonPayloads payloads) {
    // Map.copyOf takes a snapshot, so later changes to the caller's maps do not reach the sampler.
    this.machines = Map.copyOf(machines);
    this.lines = Map.copyOf(lines);
    this.payloads = payloads;
  }

  /** The change signature of a machine's alarm tag, null for all other tags. */
  public Object changeKey(Tag tag, Instant sim) {
    // Line-level alarm tags return null as well, not only tags of other kinds.
    if (tag.kind() != Kind.ALARMS || tag.machine() == null) {
      return null;
    }
    return payloads.changeKey(tag, machines.get(tag.machine()), sim);
  }

  /** Values of one tag's metrics at a sim instant, in Def order. */
  public Object[] sample(Tag tag, List<MetricCatalog.Def> defs, Instant sim) {
    // Only one behaviour is looked up: mb for machine tags, lb for line-level tags.
    MachineBehaviour mb = tag.machine() == null ? null : machines.get(tag.machine());
    LineBehaviour lb = tag.machine() == null ? lines.get(tag.line()) : null;
    Object[] values = new Object[defs.size()];
    switch (tag.kind()) {
      // Single-metric kinds write only slot 0, so defs must hold at least one entry.
      case NAMESPACE -> values[0] = payloads.namespace()
              .metric(tag, defs.get(0).type().name(), sim);
      case READING -> {
        double v = mb != null ? Values.reading(tag, mb, sim)
                : Values.reading(tag, lb, sim);
        // INT readings are narrowed by a cast that truncates toward zero, so 12.9 becomes 12 and
        // -3.7 becomes -3. The Object casts stop the conditional from promoting the long back to
        // double.
        values[0] = tag.valueType() == ValueType.INT ? (Object) (long) v : (Object) v;
      }
      case STATE -> values[0] = Values.state(tag, mb, sim);
      case COUNTERS -> {
        Counters c = Values.counters(tag, mb, sim);
        for (int i = 0; i < defs.size(); i++) {
          values[i] = switch (defs.get(i).part()) {
            case GOOD -> c.good();
            case SCRAP -> c.scrap();
            case REWORK -> c.scrap() / 4; // rework taken as a quarter of scrap
            default -> throw new IllegalStateException(defs.get(i).toString());
          };
        }
      }
      case STATUS -> values[0] = mb.state(sim).name();
      case SPECTRUM, IMAGE -> values[0] = payloads.payload(tag, mb, sim);
      // Covers the remaining kinds, such as ALARMS, OEE, TEXT, RECIPE and REPORT, all of which are
      // read from the parsed JSON payload.
      default -> {
        JsonNode json = json(mb != null ? payloads.payload(tag, mb, sim)
                : payloads.payload(tag, lb, sim));
        for (int i = 0; i < defs.size(); i++) {
          values[i] = switch (defs.get(i).part()) {
            case VALUE -> switch (tag.kind()) {
              case TEXT -> json.path("value").asText();
              default -> {
                ((ObjectNode) json).remove("ts");
                yield json.toString();
              }
            };
            case ALARM_LIST -> json.path("active").toString();
            // path yields a missing node for an absent field, and asInt or asDouble then return 0.
            case ALARM_COUNT -> json.path("count").asInt();
            case OEE -> json.path("oee").asDouble();
            case AVAILABILITY -> json.path("availability").asDouble();
            case PERFORMANCE -> json.path("performance").asDouble();
            case QUALITY -> json.path("quality").asDouble();
            default -> throw new IllegalStateException(defs.get(i).toString());
          };
        }
      }
    }
    return values;
  }

  /**
   * A parse failure is rethrown as UncheckedIOException, so sample declares no checked exception.
   */
  private static JsonNode json(byte[] payload) {
    try {
      return JSON.readTree(payload);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
