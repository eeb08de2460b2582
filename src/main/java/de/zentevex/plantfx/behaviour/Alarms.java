/*
 * A static catalogue of alarm definitions keyed by machine kind, with exact, case-sensitive keys.
 * faults(kind) returns that kind's fault table, or GENERIC for any other kind. waiting(kind)
 * returns the kind's own starved alarm, or the shared WAITING one. SETUP, BREAK and MAINTENANCE
 * are shared by all kinds and read directly. The class has no instances and no mutable fields.
 */
package de.zentevex.plantfx.behaviour;

import java.util.Map;

/**
 * The alarm catalogue: per machine kind a table of fault codes, plus the waiting and
 * informational alarms.
 */
final class Alarms {

	/**
	 * Everything an Alarm needs except its start time and pre-alarm flag.
	 */
	record Def(String code, Alarm.Severity severity, String text) { }

	/**
	 * Map.of rejects null lookups with NullPointerException, so kind must not be null. The arrays
	 * are returned as they are, so callers must treat them as read-only or they change the table
	 * for every machine. The packer and camera tables have no CRITICAL entry.
	 */
	private static final Map<String, Def[]> FAULTS = Map.of(
			"cnc", new Def[] {
					new Def("E1021", Alarm.Severity.ALARM, "Spindle overload"),
					new Def("E1105", Alarm.Severity.ALARM, "Following error axis Z"),
					new Def("E2040", Alarm.Severity.ALARM, "Coolant level low"),
					new Def("E3012", Alarm.Severity.CRITICAL, "Tool breakage detected"),
					new Def("E0001", Alarm.Severity.CRITICAL, "Emergency stop pressed") },
			"press", new Def[] {
					new Def("P2101", Alarm.Severity.ALARM, "Hydraulic pressure low"),
					new Def("P2210", Alarm.Severity.ALARM, "Die protection fault"),
					new Def("P2305", Alarm.Severity.ALARM, "Oil temperature too high"),
					new Def("P0007", Alarm.Severity.CRITICAL, "Light curtain interrupted"),
					new Def("P0001", Alarm.Severity.CRITICAL, "Emergency stop pressed") },
			"robot", new Def[] {
					new Def("R4012", Alarm.Severity.ALARM, "Joint 3 overtemperature"),
					new Def("R4107", Alarm.Severity.ALARM, "Gripper pressure lost"),
					new Def("R4220", Alarm.Severity.ALARM, "Encoder fault joint 2"),
					new Def("R0042", Alarm.Severity.CRITICAL, "Collision detected"),
					new Def("R0003", Alarm.Severity.CRITICAL, "Protective stop") },
			"conveyor", new Def[] {
					new Def("C1001", Alarm.Severity.ALARM, "Belt jam"),
					new Def("C1020", Alarm.Severity.ALARM, "Motor overcurrent"),
					new Def("C1033", Alarm.Severity.ALARM, "Belt slip detected"),
					new Def("C0002", Alarm.Severity.CRITICAL, "Emergency pull cord actuated") },
			"oven", new Def[] {
					new Def("O5011", Alarm.Severity.ALARM, "Exhaust fan fault"),
					new Def("O5030", Alarm.Severity.ALARM, "Thermocouple break zone 3"),
					new Def("O5102", Alarm.Severity.CRITICAL, "Zone 2 over temperature"),
					new Def("O5110", Alarm.Severity.CRITICAL, "Burner flame failure") },
			"packer", new Def[] {
					new Def("K3001", Alarm.Severity.ALARM, "Film break"),
					new Def("K3014", Alarm.Severity.ALARM, "Seal temperature too low"),
					new Def("K3025", Alarm.Severity.ALARM, "Product jam at infeed"),
					new Def("K3040", Alarm.Severity.ALARM, "Label missing") },
			"camera", new Def[] {
					new Def("V6001", Alarm.Severity.ALARM, "Lens contamination"),
					new Def("V6010", Alarm.Severity.ALARM, "Trigger timeout"),
					new Def("V6022", Alarm.Severity.ALARM, "Illumination fault"),
					new Def("V6030", Alarm.Severity.ALARM, "Calibration lost") });

	/** Fallback for machine kinds without a table. */
	private static final Def[] GENERIC = {
			new Def("G1001", Alarm.Severity.ALARM, "Drive fault"),
			new Def("G1002", Alarm.Severity.ALARM, "Communication timeout"),
			new Def("G0001", Alarm.Severity.CRITICAL, "Emergency stop pressed") };

	/**
	 * Only these three kinds have their own waiting alarm. waiting("press") falls back to WAITING.
	 */
	private static final Map<String, Def> STARVED = Map.of(
			"conveyor", new Def("W0101", Alarm.Severity.WARNING, "No product at infeed"),
			"packer", new Def("W0102", Alarm.Severity.WARNING, "Waiting for product"),
			"camera", new Def("W0103", Alarm.Severity.WARNING, "Waiting for trigger"));

	private static final Def WAITING = new Def("W0100", Alarm.Severity.WARNING, "Waiting for material");

	/**
	 * These INFO entries do not depend on the kind, which is why they are package-visible
	 * constants rather than lookups.
	 */
	static final Def SETUP = new Def("I0200", Alarm.Severity.INFO, "Setup in progress");
	static final Def BREAK = new Def("I0100", Alarm.Severity.INFO, "Break");
	static final Def MAINTENANCE = new Def("I0300", Alarm.Severity.INFO, "Planned maintenance");

	private Alarms() {
	}

	static Def[] faults(String kind) {
		// Example: an unlisted kind such as "mixer" gets the three GENERIC definitions.
		return FAULTS.getOrDefault(kind, GENERIC);
	}

	static Def waiting(String kind) {
		return STARVED.getOrDefault(kind, WAITING);
	}
}
