/*
 * Fans each due-event out to up to three sinks: the OPC UA sink gets every tag first, Sparkplug
 * tags go to the Sparkplug sink, and UNS tags go to the JSON sink unless a closed bridge holds
 * them back. Held tags wait in a map until a later flush finds their bridge open. They are then
 * handed to the JSON sink just before every sink is flushed, so they land in that same batch.
 */
package de.zentevex.plantfx.run;

import de.zentevex.plantfx.plant.Tag;

import java.time.Instant;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The single consumer of due-events: hands each Sparkplug tag to the Sparkplug sink and each UNS tag to the
 * JSON sink, the latter gated by the bridge for bridged tags. An optional OPC UA sink sees every tag, on top
 * of that routing.
 */
public final class Router implements Sink {

	/**
	 * The gate on the UNS publish of a bridged tag. It is consulted per tag on every due-event and again on
	 * every flush for the tags it held back.
	 */
	public interface Bridge {
		/** May the UNS representation of {@code tag} be published now? */
		boolean open(Tag tag);
	}

	private final Sink json;
	private final Sink sparkplug;
	private final Bridge bridge;
	private final Sink opcua;
	/** Tags with a rate of zero whose publish the closed bridge deferred, keyed by tag, latest time kept. */
	private final Map<Tag, Instant> held = new LinkedHashMap<>();

	/** Routes to the given sinks; any of them may be {@code null}, and a {@code null} bridge never gates. */
	public Router(Sink json, Sink sparkplug, Bridge bridge, Sink opcua) {
		this.json = json;
		this.sparkplug = sparkplug;
		this.bridge = bridge;
		this.opcua = opcua;
	}

	public Router(Sink json, Sink sparkplug, Bridge bridge) {
		this(json, sparkplug, bridge, null);
	}

	/** No bridge gate and no OPC UA sink. */
	public Router(Sink json, Sink sparkplug) {
		this(json, sparkplug, null);
	}

	@Override public void due(Tag tag, Instant sim) {
		if (opcua != null) opcua.due(tag, sim);
		// A tag can be both Sparkplug and UNS, and then it reaches both sinks, the Sparkplug one
		// first.
		boolean sparkplugTag = tag.sparkplug();
		if (sparkplugTag && sparkplug != null) sparkplug.due(tag, sim);
		if (json == null || !tag.uns()) return;
		if (tag.bridged() && bridge != null && !bridge.open(tag)) {
			// Holding a tag that is already held overwrites its time, so only its newest due-time
			// is published once the bridge opens; the tag keeps its first insertion position in
			// the map.
			if (tag.rate() == 0) held.put(tag, sim); // only tags with a rate of zero are deferred; the rest are skipped
			return;
		}
		json.due(tag, sim);
	}

	/** Publishes every deferred tag whose bridge has opened, then flushes every sink. */
	@Override public void flush() {
		// Entries only enter held when json and bridge are both non-null, so neither is null
		// inside this loop.
		if (!held.isEmpty()) {
			for (Iterator<Map.Entry<Tag, Instant>> it = held.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Tag, Instant> e = it.next();
				if (bridge.open(e.getKey())) {
					json.due(e.getKey(), e.getValue());
					it.remove();
				}
			}
		}
		if (json != null) json.flush();
		if (sparkplug != null) sparkplug.flush();
		if (opcua != null) opcua.flush();
	}

}
