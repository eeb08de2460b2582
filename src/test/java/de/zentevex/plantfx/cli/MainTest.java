/*
 * The command line's own surface: the version, the usage without a command, a bad log format,
 * and library logs reaching Log through the registered System.LoggerFinder.
 */
package de.zentevex.plantfx.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MainTest {

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  private int run(String... args) {
    return Main.run(args, new PrintStream(out, true), new PrintStream(err, true), Map.of());
  }

  @Test
  void versionNamesTheBuild() {
    assertEquals(0, run("--version"));
    assertTrue(out.toString(StandardCharsets.UTF_8).matches("plantfx \\d+\\.\\d+.*\\R"), out.toString());
  }

  @Test
  void usageErrorsExitTwo() {
    assertEquals(2, run());
    assertTrue(err.toString(StandardCharsets.UTF_8).contains("Missing command"));
    assertEquals(2, run("--log-format", "xml", "validate", "x.yaml"));
    assertTrue(err.toString(StandardCharsets.UTF_8).contains("expected text or json, got xml"));
  }

  @Test
  void libraryLogsFollowTheLogFormat() {
    // A command configures the log; a foreign System.Logger then writes through Log as JSON.
    var log = new ByteArrayOutputStream();
    de.zentevex.plantfx.Log.configure(de.zentevex.plantfx.Log.Format.JSON, new PrintStream(log, true));
    try {
      System.getLogger("org.example").log(System.Logger.Level.WARNING, "from a library");
      org.slf4j.LoggerFactory.getLogger("io.netty").warn("from slf4j");
    } finally {
      de.zentevex.plantfx.Log.reset();
    }
    String text = log.toString(StandardCharsets.UTF_8);
    assertTrue(text.contains("\"message\":\"from a library\"") && text.contains("\"message\":\"from slf4j\""), text);
  }
}
