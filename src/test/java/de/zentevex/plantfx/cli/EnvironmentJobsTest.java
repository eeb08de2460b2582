/*
 * The jobs that only load an environment: validate of a file and of stdin (ok, warnings, problems
 * with exit 2), model writing the UNS model, and the reference file of example passing validate.
 */
package de.zentevex.plantfx.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test calls Main.run in-process with in-memory streams and an empty map as the last
 * argument, then checks the exit code and what reached stdout and stderr.
 */
class EnvironmentJobsTest {

  /**
   * The broker URL carries user info, which validate accepts but reports as a warning on stderr.
   * The single site has one machining line with two cnc machines, which is where the cnc2 segment
   * of the UNS tag in modelWritesTheUnsModel comes from.
   */
  private static final String GOOD = """
      broker: { url: "mqtt://plant:pw@127.0.0.1:1883" }
      company: acme
      sites:
        - name: north
          areas: [{ kind: machining, lines: 1, machines: { cnc: 2 } }]
      """;

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  /**
   * Both buffers are cleared before each call, so out() and err() hold only the output of the
   * latest command.
   */
  private int run(String in, String... args) {
    out.reset();
    err.reset();
    return Main.run(args, new ByteArrayInputStream(in.getBytes(StandardCharsets.UTF_8)),
        new PrintStream(out, true), new PrintStream(err, true), Map.of());
  }

  private String out() {
    return out.toString(StandardCharsets.UTF_8);
  }

  private String err() {
    return err.toString(StandardCharsets.UTF_8);
  }

  @Test
  void validateFilePrintsOkAndWarnings(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("env.yaml"), GOOD);
    assertEquals(0, run("", "validate", file.toString()), err());
    assertEquals("ok", out().strip());
    assertTrue(err().startsWith("warning: broker.url: holds user info"), err());
  }

  @Test
  void validateStdinPrintsEachProblemAndExitsTwo() {
    // Two separate mistakes, a line count that is not a number and an unknown top-level key, show
    // that validate reports every problem rather than stopping at the first.
    String bad = GOOD.replace("lines: 1", "lines: one").replace("company: acme", "company: acme\ncolour: red");
    assertEquals(2, run(bad, "validate", "-"));
    assertEquals("", out());
    assertTrue(err().contains("colour: unknown key; known keys: seed, broker,"), err());
    assertTrue(err().contains("sites[0].areas[0].lines: must be a whole number"), err());
  }

  @Test
  void modelWritesTheUnsModel(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("env.yaml"), GOOD);
    assertEquals(0, run("", "model", file.toString()), err());
    assertTrue(out().contains("\"acme.north.machining.line1.cell1.cnc2.Spindle.Speed\""), out());
  }

  @Test
  void theReferenceFileValidates() {
    assertEquals(0, run("", "example"));
    assertTrue(out().contains("sites:") && out().contains("127.0.0.1"), out());
    // out() is read as the argument before run resets the buffer, so the YAML printed by example
    // becomes the stdin of validate -.
    assertEquals(0, run(out(), "validate", "-"), err());
    assertEquals("ok", out().strip());
  }
}
