/*
 * Converts landscape YAML or JSON text into a mutable map for the editor and back. `toForm` loads
 * the text and rejects duplicate keys and non-mapping roots as `Unparsable`. It then migrates old
 * structures in place through `upgrade`, and runs a second, comment-aware parse to set the
 * `$comments` flag. `toYaml` drops every `$` key, keeps a broker password only when it is a
 * `${NAME}` reference, copies the tree into plain collections and dumps it in block style.
 */
package de.zentevex.plantfx.ui;

import de.zentevex.plantfx.env.Profile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.snakeyaml.engine.v2.api.Dump;
import org.snakeyaml.engine.v2.api.DumpSettings;
import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;
import org.snakeyaml.engine.v2.api.lowlevel.Parse;
import org.snakeyaml.engine.v2.common.FlowStyle;
import org.snakeyaml.engine.v2.events.CommentEvent;
import org.snakeyaml.engine.v2.exceptions.MarkedYamlEngineException;

/**
 * Turns a landscape yaml text into the form model of the environment editor and back, written as block style.
 *
 * <p>
 * Comments cannot survive a parse-dump round trip, so their existence travels with the form ({@value #COMMENTS} flag). YAML is a superset of
 * JSON: a JSON file parses into the same form an equivalent yaml does.
 */
public final class FormCodec {

  private FormCodec() {
  }

  /** The flag key the parsed form carries: the source file contains comments. */
  public static final String COMMENTS = "$comments";

  /** {@code ${...}} references - the only {@code password} values that are written back. */
  private static final Pattern REFERENCE = Pattern.compile("\\$\\{[A-Za-z_][A-Za-z0-9_]*}");

  /** A landscape file that cannot be opened for editing: broken yaml, or not a mapping at all. */
  public static final class Unparsable extends Exception {
    /**
     * One-based positions; 0 means the error had no position in the text.
     */
    private final int line, column;

    public Unparsable(String message, int line, int column) {
      super(message);
      this.line = line;
      this.column = column;
    }

    public int line() {
      return line;
    }

    public int column() {
      return column;
    }
  }

  /**
   * Parses a landscape file into the editor's form. An empty document is an empty form, non-mapping content (a bare list, a scalar) is an
   * {@link Unparsable}.
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> toForm(String yaml) throws Unparsable {
    Object root;
    try {
      // Duplicate keys fail the load instead of letting the later value win.
      root = new Load(LoadSettings.builder().setAllowDuplicateKeys(false).build()).loadFromString(yaml);
    } catch (MarkedYamlEngineException e) {
      var mark = e.getProblemMark();
      // The parser's marks are zero-based, hence the +1; a missing mark becomes 0.
      throw new Unparsable(e.getProblem(), mark.map(m -> m.getLine() + 1).orElse(0), mark.map(m -> m.getColumn() + 1).orElse(0));
    } catch (RuntimeException e) {
      // Errors without a position in the text.
      throw new Unparsable("invalid YAML", 0, 0);
    }
    var form = new LinkedHashMap<String, Object>();
    if (root instanceof Map<?, ?> m) {
      // Top-level keys are stringified (a YAML key `1` becomes `"1"`); nested maps keep the keys
      // the parser produced.
      m.forEach((k, v) -> form.put(String.valueOf(k), v));
    } else if (root != null) {
      // A null root is an empty document and falls through as an empty form.
      throw new Unparsable("the file must contain a mapping at its top level", 1, 1);
    }
    upgrade(form);
    // Set after `upgrade`, from the raw text, since the loaded tree carries no comments.
    form.put(COMMENTS, hasComments(yaml));
    return form;
  }

  /**
   * Migrates old landscape files to the current format in the form model. A form without a {@code sites} list stays as it is.
   *
   * <ul>
   * <li>every known {@code profile} id is written canonically;</li>
   * <li>the site- and area-level {@code format} is removed;</li>
   * <li>a sparkplug area's bare machine counts ({@code name: count}) become objects ({@code count, profile: sparkplug,
   * bridge: false});</li>
   * <li>a site with an unknown format value anywhere is left untouched.</li>
   * </ul>
   */
  @SuppressWarnings("unchecked")
  static void upgrade(Map<String, Object> form) {
    // Without a `sites` list not even profile normalization runs.
    if (!(form.get("sites") instanceof List<?> sites)) {
      return;
    }
    // Runs for every site, including ones skipped below for an unknown format.
    normalizeProfiles(sites);
    for (var so : sites) {
      if (!(so instanceof Map<?, ?> sm)) {
        continue;
      }
      var site = (Map<Object, Object>) sm;
      // An unknown site format leaves the whole site as it is.
      var siteFormat = known(site.get("format"));
      // A site whose `format` is, say, `xml` gets null from `known` and keeps its format and areas
      // untouched.
      if (site.containsKey("format") && siteFormat == null) {
        continue;
      }
      // One unknown area format leaves the whole site as it is; non-mapping areas do not count.
      var areas = site.get("areas") instanceof List<?> l ? l : List.<Object>of();
      // True for an empty area list; a mapping area passes when it has no format or a known one.
      boolean areasOk = areas.stream().allMatch(item -> !(item instanceof Map<?, ?> itemMap)
          || (!itemMap.containsKey("format") || known(itemMap.get("format")) != null));
      if (!areasOk) {
        continue;
      }
      for (var ao : areas) {
        if (!(ao instanceof Map<?, ?> am)) {
          continue;
        }
        var area = (Map<Object, Object>) am;
        // An area without its own format inherits the site's.
        String format = area.containsKey("format") ? known(area.get("format")) : siteFormat;
        // Removed from every mapping area of an accepted site, whether or not machines are
        // converted.
        area.remove("format");
        if (!"sparkplug".equals(format) || !(area.get("machines") instanceof Map<?, ?> machinesRaw)) {
          continue;
        }
        var machines = (Map<Object, Object>) machinesRaw;
        for (var e : machines.entrySet()) {
          // Example: `press: 3` becomes `press: {count: 3, profile: sparkplug, bridge: false}`;
          // replacing a value through the entry during iteration leaves the map's keys unchanged.
          if (e.getValue() instanceof Number n) {
            // Only bare counts are upgraded; explicit machine objects stay as they are.
            var units = new LinkedHashMap<String, Object>();
            units.put("count", n);
            units.put("profile", "sparkplug");
            units.put("bridge", false);
            e.setValue(units);
          }
        }
      }
      // Removed only after the areas have read it as their inherited format.
      site.remove("format");
    }
  }

  /** Writes every known profile id canonically. */
  @SuppressWarnings("unchecked")
  private static void normalizeProfiles(List<?> sites) {
    for (var so : sites) {
      if (!(so instanceof Map<?, ?> site) || !(site.get("areas") instanceof List<?> areas)) {
        continue;
      }
      for (var ao : areas) {
        if (!(ao instanceof Map<?, ?> area) || !(area.get("machines") instanceof Map<?, ?> machines)) {
          continue;
        }
        for (var v : machines.values()) {
          if (v instanceof Map<?, ?> units && units.get("profile") instanceof String id) {
            var p = Profile.of(id);
            // `Profile.of` returning null leaves an unknown id as written; a known id is rewritten
            // only when its canonical spelling differs.
            if (p != null && !p.id().equals(id)) {
              ((Map<Object, Object>) units).put("profile", p.id());
            }
          }
        }
      }
    }
  }

  /** The lower-cased format when known, {@code null} when unknown; an absent format means json. */
  private static String known(Object format) {
    var s = format == null ? null : String.valueOf(format).toLowerCase(Locale.ROOT);
    // Examples: `Sparkplug` gives `sparkplug`, null gives `json`, and `xml` or the number 5 gives
    // null.
    return ("json".equals(s) || "sparkplug".equals(s)) ? s : (format == null ? "json" : null);
  }

  /**
   * Whether the yaml text contains comments - decided by the parser's comment events, so a {@code #} inside scalars does not count. A scan
   * that fails on the input reports no comments.
   */
  private static boolean hasComments(String yaml) {
    try {
      // A separate low-level event parse with comment parsing enabled, because the `Load` above
      // reports no comments.
      var parse = new Parse(LoadSettings.builder().setParseComments(true).build());
      for (var e : parse.parseString(yaml)) {
        if (e instanceof CommentEvent) {
          return true;
        }
      }
      return false;
    } catch (RuntimeException unreadable) {
      // Any parser exception is reported as no comments rather than failing the caller.
      return false;
    }
  }

  /**
   * The form, back to yaml text in block style, without the {@code $} flag keys. A broker {@code password} that is not a {@code ${...}}
   * reference is left out.
   */
  public static String toYaml(Map<String, Object> form) {
    var tree = new LinkedHashMap<String, Object>();
    form.forEach((k, v) -> {
      // Drops `$comments` and any other key starting with `$`.
      if (!k.startsWith("$")) {
        tree.put(k, v);
      }
    });
    if (tree.get("broker") instanceof Map<?, ?> broker) {
      // Works on a copy, so the caller's form keeps its password while the written text leaves it
      // out; a non-string password such as 1234 is also left out.
      var copy = new LinkedHashMap<Object, Object>(broker);
      if (copy.containsKey("password")
          && (!(copy.get("password") instanceof String s) || !REFERENCE.matcher(s).matches())) {
        copy.remove("password");
      }
      tree.put("broker", copy);
    }
    // Block style with two-space indentation, no flow-style maps or lists.
    var settings = DumpSettings.builder().setDefaultFlowStyle(FlowStyle.BLOCK).setIndent(2).setIndicatorIndent(0).build();
    return new Dump(settings).dumpToString(normalize(tree));
  }

  /** Copies nested maps and lists into plain {@code LinkedHashMap}s and {@code ArrayList}s for dumping. */
  @SuppressWarnings("unchecked")
  private static Object normalize(Object v) {
    // Copies recursively, preserving insertion order; scalars are returned unchanged, and the form
    // itself is not modified.
    if (v instanceof Map<?, ?> m) {
      var out = new LinkedHashMap<Object, Object>();
      m.forEach((k, x) -> out.put(k, normalize(x)));
      return out;
    }
    if (v instanceof List<?> l) {
      var out = new ArrayList<Object>();
      l.forEach(x -> out.add(normalize(x)));
      return out;
    }
    return v;
  }
}
