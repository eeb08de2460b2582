/*
 * The fault scheduler on a hand-driven clock: when each spec fires and as what, the switch of a
 * spec, and the failures it reports or survives.
 */
package de.zentevex.plantfx.faults;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.Nodes;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The clock is the field now, which tests move forward by hand; every poll fires whatever has come
 * due by then.
 */
class FaultSchedulerTest {

  private static final Instant T0 = Instant.parse("2025-01-01T00:00:00Z");
  /**
   * One site with one assembly area, one line, one cell and two presses.
   */
  private static final List<Environment.Site> SITES = List.of(new Environment.Site("s", "acme/s", null,
      List.of(Environment.Area.of("assembly", 1, 1, Map.of("press", 2)))));

  private Instant now = T0;
  private final List<String> fired = new ArrayList<>();

  /**
   * The Nodes entry for press2 is what makes fireNow on press2 fail below. Each fired event is
   * recorded as its id, "@", the minutes since T0 and an optional permanent mark.
   */
  private FaultScheduler scheduler(List<Environment.FaultSpec> specs, FaultScheduler.Injector injector) {
    FaultScheduler s = new FaultScheduler(specs, T0, () -> now, injector, SITES,
        new Nodes(Map.of("s/assembly/line1/cell1/press2", new Nodes.Node(null, true))));
    s.onFired(e -> fired.add(e.id() + "@" + Duration.between(T0, e.simTime()).toMinutes()
        + (e.permanent() ? " permanent" : "")));
    return s;
  }

  /**
   * Every spec targets line1.
   */
  private static Environment.FaultSpec spec(String kind, Duration after, Duration every) {
    return new Environment.FaultSpec("s/assembly/line1", kind, after, every);
  }

  @Test
  void firesAfterThenEveryAndCatchesUp() {
    // Ids are "path|kind", and a second spec of the same path and kind gets the suffix "#2".
    FaultScheduler s = scheduler(List.of(
        spec("silent", Duration.ofMinutes(5), null),
        spec("seq-gap", null, Duration.ofMinutes(10)),
        spec("seq-gap", Duration.ofMinutes(1), Duration.ofMinutes(10)),
        spec("typo", null, null)), (spec, permanent) -> { });
    // At T0, seq-gap with no after fires at 0 and typo with neither after nor every fires at 0 as
    // permanent. silent (after 5) and seq-gap#2 (after 1) are not yet due.
    s.poll();
    assertEquals(List.of("s/assembly/line1|seq-gap@0", "s/assembly/line1|typo@0 permanent"), fired);
    fired.clear();
    // seq-gap#2 is switched off before the clock moves on.
    s.setEnabled("s/assembly/line1|seq-gap#2", false);
    // Moving 25 minutes ahead makes silent (5) and the first seq-gap's occurrences at 10 and 20
    // due.
    now = T0.plus(Duration.ofMinutes(25));
    s.poll();
    // Each due occurrence fires at its own time; the switched-off spec keeps its timing silently.
    assertEquals(List.of("s/assembly/line1|silent@5", "s/assembly/line1|seq-gap@10",
        "s/assembly/line1|seq-gap@20"), fired);
    fired.clear();
    // Once switched back on, seq-gap#2 continues on its own timing of 1, 11, 21, 31. The
    // occurrences at 11 and 21, missed while it was off, are not replayed.
    s.setEnabled("s/assembly/line1|seq-gap#2", true);
    now = T0.plus(Duration.ofMinutes(31));
    s.poll();
    // The first seq-gap's occurrence at 30 and seq-gap#2's at 31 fire in time order.
    assertEquals(List.of("s/assembly/line1|seq-gap@30", "s/assembly/line1|seq-gap#2@31"), fired);
  }

  @Test
  void failuresStayWithTheirFault() {
    // The injector fails for wrong-unit only.
    FaultScheduler s = scheduler(List.of(spec("wrong-unit", null, null), spec("silent", null, null)),
        (spec, permanent) -> {
          if (spec.kind().equals("wrong-unit")) {
            throw new IllegalArgumentException("no JSON fault");
          }
        });
    // A failed injection is logged and neither reported nor in the way of the next spec.
    s.poll();
    // silent, with neither after nor every, is recorded as permanent.
    assertEquals(List.of("s/assembly/line1|silent@0 permanent"), fired);
    // By hand, the caller learns what is wrong.
    assertThrows(IllegalArgumentException.class, () -> s.fireNow("s/assembly/line1", "wrong-unit"));
    assertThrows(IllegalArgumentException.class, () -> s.fireNow("s/assembly/line1", "melt"));
    assertThrows(IllegalArgumentException.class, () -> s.fireNow("s/assembly/line2", "silent"));
    assertThrows(IllegalArgumentException.class, () -> s.fireNow("s/assembly/line1/cell1/press2", "silent"));
    // No spec here has the id typo, so switching it is rejected.
    assertThrows(IllegalArgumentException.class, () -> s.setEnabled("s/assembly/line1|typo", false));
    // An every of zero is rejected when the scheduler is built.
    assertThrows(IllegalArgumentException.class,
        () -> scheduler(List.of(spec("silent", null, Duration.ZERO)), (spec, permanent) -> { }));
    s.fireNow("s/assembly/line1/cell1/press1", "silent");
    // Index 1 because silent's poll event sits at index 0. A hand firing is recorded with the id
    // null at minute 0.
    assertEquals("null@0", fired.get(1));
  }
}
