/*
 * Computes line-level figures from a fixed list of machine behaviours. Each query asks every
 * machine for its value at a simulated instant or over a window and combines the results. State
 * shares and run hours are plain averages. OEE multiplies fleet availability and performance, each
 * averaged only over qualifying machines, by the last machine's quality. An empty line yields 0
 * everywhere.
 */
package de.zentevex.plantfx.behaviour;

import de.zentevex.plantfx.plant.Line;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

/**
 * The line-level KPI evaluator: the machines' figures folded into line figures.
 */
public final class LineBehaviour {

	private final Line line;
	private final List<MachineBehaviour> machines;

	public LineBehaviour(Line line, List<MachineBehaviour> machines) {
		this.line = line;
		// copyOf snapshots the list, so later changes to the caller's list do not reach this line.
		// It also rejects null elements.
		this.machines = List.copyOf(machines);
	}

	public Line line() {
		return line;
	}

	public List<MachineBehaviour> machines() {
		return machines;
	}

	/** Share of machines reporting RUNNING at {@code sim}. */
	public double runningShare(Instant sim) {
		if (machines.isEmpty()) {
			return 0;
		}
		int running = 0;
		for (MachineBehaviour m : machines) {
			if (m.state(sim) == MachineState.RUNNING) {
				running++;
			}
		}
		// Example: 3 of 4 machines running gives 0.75.
		return (double) running / machines.size();
	}

	/** Average per-machine run hours up to {@code sim}. */
	public double runningHours(Instant sim) {
		if (machines.isEmpty()) {
			return 0;
		}
		double sum = 0;
		for (MachineBehaviour m : machines) {
			sum += m.runSeconds(sim);
		}
		// Example: 7200 and 3600 run seconds average to 5400, which is 1.5 hours.
		return sum / machines.size() / 3600.0;
	}

	/** Hours from the first machine's epoch to {@code sim}, never negative. */
	public double hoursSinceEpoch(Instant sim) {
		if (machines.isEmpty()) {
			return 0;
		}
		// The first machine's epoch stands for the line. A sim time before it gives 0.
		return Math.max(0, Duration.between(machines.get(0).epoch(), sim).toMillis()) / 3_600_000.0;
	}

	/**
	 * Fleet availability over window {@code [from, to]}, averaged over the machines. Machines with zero
	 * planned time in the window drop out of the average.
	 */
	public double availability(Instant from, Instant to) {
		double sum = 0;
		int n = 0;
		for (MachineBehaviour m : machines) {
			// The difference of the cumulative planned seconds is the planned time inside the
			// window. This check keeps idle machines from pulling the average toward zero.
			if (m.plannedSeconds(to) - m.plannedSeconds(from) > 0) {
				sum += m.availability(from, to);
				n++;
			}
		}
		return n == 0 ? 0 : sum / n;
	}

	/** Fleet performance over window {@code [from, to]}, averaged over the machines that ran in it. */
	public double performance(Instant from, Instant to) {
		double sum = 0;
		int n = 0;
		for (MachineBehaviour m : machines) {
			// The same rule applied to run time, so a machine that never ran in the window is
			// excluded.
			if (m.runSeconds(to) - m.runSeconds(from) > 0) {
				sum += m.performance(from, to);
				n++;
			}
		}
		return n == 0 ? 0 : sum / n;
	}

	/** Window quality: the last machine's quality. */
	public double quality(Instant from, Instant to) {
		return machines.isEmpty() ? 0 : machines.get(machines.size() - 1).quality(from, to);
	}

	/** Window OEE: availability × performance × quality. */
	public double oee(Instant from, Instant to) {
		// Example: 0.9 × 0.8 × 0.95 = 0.684. The first two factors may average over different sets
		// of machines.
		return availability(from, to) * performance(from, to) * quality(from, to);
	}
}
