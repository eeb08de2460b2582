/*
 * Every bundled scenario loads without problems and points its broker at the loopback address;
 * the old names resolve.
 */
package de.zentevex.plantfx.env;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Checks every entry of Scenarios.ALL through the same loader a file would go through.
 */
class ScenariosTest {

  @Test
  void everyScenarioValidates() {
    for (Scenarios.Scenario s : Scenarios.ALL) {
      // Scenarios are loaded with base "." and no variables, so no scenario may depend on either.
      EnvironmentLoader.Loaded loaded =
          EnvironmentLoader.loadString(Scenarios.yaml(s.id()), Path.of("."), Map.of());
      assertEquals(List.of(), loaded.problems(), s.id());
      assertNotNull(loaded.environment(), s.id());
      // Each scenario's broker URL points at the loopback address.
      assertTrue(loaded.environment().broker().url().startsWith("mqtt://127.0.0.1:"), s.id());
    }
    // The names small and large resolve to current scenario ids.
    assertEquals("uns-greenfield", Scenarios.resolve("small").id());
    assertEquals("load-test", Scenarios.resolve("large").id());
  }
}
