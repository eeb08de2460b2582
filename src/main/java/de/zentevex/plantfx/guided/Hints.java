/*
 * Keeps the explanatory sentence for each option the guide offers and attaches it to a step's
 * options. Sentences are found by joining question id and option value with a slash. on rebuilds a
 * Step with the same id, title and question fields, putting the looked-up sentence into each
 * Option. An option with no entry gets null, so callers must allow for a missing hint.
 */
package de.zentevex.plantfx.guided;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The guide's own words: a sentence explaining each option of a question, keyed by
 * question and value.
 */
final class Hints {

    /**
     * Keys are "question/value", and some questions here (size, gateway, waitForHost, shapeSource,
     * outages) have no entry in Catalog.FIELDS. The trailing backslash in each text block joins
     * its lines into one sentence without newlines. Map.ofEntries throws when the class loads if a
     * key repeats or anything is null, so every key must stay unique.
     */
    private static final Map<String, String> TEXT = Map.ofEntries(
            Map.entry("target/uns", """
                    A unified namespace: every machine publishes its values as JSON \
                    on plain MQTT topics ordered company/site/area/line/cell/machine \
                    (ISA-95). Any MQTT client can read them."""),
            Map.entry("target/sparkplug-ignition", """
                    The machines are Sparkplug B devices behind edge nodes, with \
                    birth, data and death messages and the metrics as Ignition's \
                    MQTT Engine expects them."""),
            Map.entry("target/opcua", """
                    Every machine is served by Plant.fx's OPC UA server (opc.tcp, \
                    port 4840): the OPC UA bridge under test reads it and publishes \
                    the values over MQTT, where MQTT.fx checks them."""),
            Map.entry("target/sparkplug-strict", """
                    Sparkplug B devices exactly by the 3.0 specification, with a \
                    fault of every kind scheduled: for testing a host application \
                    or a conformance checker."""),
            Map.entry("plant/metalworking", """
                    CNC machines and presses in machining; packers, conveyors and \
                    cameras in packaging."""),
            Map.entry("plant/body-shop", """
                    Presses and robots in pressing, ovens and conveyors in painting, \
                    robots in assembly."""),
            Map.entry("plant/packaging", """
                    Packers, conveyors and cameras, with an inspection area of its own."""),
            Map.entry("size/small", "One site with one line per area: quick to take in."),
            Map.entry("size/plant", "Two sites with two lines per area: a namespace worth browsing."),
            Map.entry("size/group", """
                    Five sites with four lines per area: several thousand tags, for \
                    load and for finding your way in a large namespace."""),
            Map.entry("gateway/no", "Every machine publishes plain MQTT topics."),
            Map.entry("gateway/ignition", """
                    Some machine kinds publish Sparkplug B the way Ignition's MQTT \
                    Transmission does."""),
            Map.entry("gateway/other", """
                    Some machine kinds publish Sparkplug B strictly by the \
                    specification."""),
            Map.entry("waitForHost/no", "The gateways publish as soon as they are connected."),
            Map.entry("waitForHost/yes", """
                    The gateways publish only while your SCADA is online and store \
                    their messages while it is away."""),
            Map.entry("shapeSource/tree", """
                    Keep the sites, areas, lines, cells and machines as you set them \
                    in the preview's tree."""),
            Map.entry("shapeSource/uniform", """
                    Drop your changes in the tree: every site gets the same areas, \
                    lines and machines again, by the numbers asked here."""),
            Map.entry("areas/machining", "CNC machines and presses cutting and forming the parts."),
            Map.entry("areas/packaging", "Packers, conveyors and cameras that pack the finished goods."),
            Map.entry("areas/pressing", "Presses and robots forming the body panels."),
            Map.entry("areas/painting", "Ovens, conveyors and robots that paint the bodies."),
            Map.entry("areas/assembly", "Robots and conveyors joining the parts to a body."),
            Map.entry("areas/inspection", "Cameras and conveyors checking the goods."),
            Map.entry("areas/welding", "Robots and conveyors welding the parts."),
            Map.entry("areas/logistics", "Conveyors and cameras moving and tracking the goods."),
            Map.entry("areas/testing", "Cameras and conveyors testing the finished parts."),
            Map.entry("sparkplugKinds/cnc", "CNC machining centres."),
            Map.entry("sparkplugKinds/press", "Presses."),
            Map.entry("sparkplugKinds/packer", "Packaging machines."),
            Map.entry("sparkplugKinds/conveyor", "Conveyor belts."),
            Map.entry("sparkplugKinds/camera", "Inspection cameras."),
            Map.entry("sparkplugKinds/robot", "Industrial robots."),
            Map.entry("sparkplugKinds/oven", "Paint ovens."),
            Map.entry("sparkplugProfile/sparkplug-ignition", """
                    Metrics grouped as UDT instances, as Ignition's MQTT Transmission \
                    sends them."""),
            Map.entry("sparkplugProfile/sparkplug", """
                    Flat metrics, exactly by the Sparkplug B 3.0 specification."""),
            Map.entry("edgeNodePer/site", """
                    One edge node carries all devices of a site: few nodes with many devices."""),
            Map.entry("edgeNodePer/area", "One edge node for the devices of each area."),
            Map.entry("edgeNodePer/line", "One edge node for each line: many nodes with few devices."),
            Map.entry("outages/none", "Everything runs and publishes without interruption."),
            Map.entry("outages/outages", """
                    Gateways and devices drop away and come back a few times a day, \
                    and a few faults are scheduled: you see how your side copes."""),
            Map.entry("faults/none", "Nothing goes wrong on a schedule."),
            Map.entry("faults/starter", """
                    One machine falls silent after five minutes; where machines \
                    speak Sparkplug, one line also skips a sequence number every \
                    ten minutes."""),
            Map.entry("faults/sparkplug-all", """
                    One fault of every Sparkplug kind, spread over the devices."""),
            Map.entry("mqttVersion/3", "For brokers that do not speak version 5."),
            Map.entry("mqttVersion/5", "The current version; take it unless your broker cannot."));

    private Hints() {

    }

    /**
     * Returns null when no sentence exists for the pair. Example: target and uns join to
     * "target/uns", which is present, while target and sparkplug join to "target/sparkplug", which
     * is not.
     */
    static String of(String question, String value) {
        return TEXT.get(question + "/" + value);
    }

    /** The step with each option's hint filled in. */
    static Step on(Step step) {
        // Builds new Asked and Option values instead of changing the step passed in. Every field
        // except the hint is copied as is, and nothing the option already held in that place is
        // read.
        List<Asked> questions = new ArrayList<>();
        for (Asked q : step.questions()) {
            List<Option> options = new ArrayList<>();
            for (Option o : q.options()) {
                // The third argument is the looked-up sentence, null when TEXT has no entry for
                // this question and value.
                options.add(new Option(o.value(), o.label(), of(q.id(), o.value()), o.sets()));
            }
            questions.add(new Asked(q.id(), q.kind(), q.label(), q.help(),
                    options, q.value(), q.isDefault(), q.min(), q.max()));
        }
        // Keeps the step's id and title and the question order.
        return new Step(step.id(), step.title(), questions);
    }
}
