/*
 * plantfx example: the scenario list, a scenario's YAML that validate accepts, and an unknown
 * scenario.
 */
package de.zentevex.plantfx.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExampleCommandTest {

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  /**
   * Stdin is taken as raw bytes so that a previous command's captured stdout can be passed
   * straight back in; both buffers are reset before the command runs.
   */
  private int run(byte[] in, String... args) {
    out.reset();
    err.reset();
    return Main.run(args, new ByteArrayInputStream(in), new PrintStream(out, true),
        new PrintStream(err, true), Map.of());
  }

  @Test
  void listsPrintsAndRefuses() {
    assertEquals(0, run(new byte[0], "example", "--list"));
    // The list prints one scenario per line, five in all, with uns-greenfield first.
    assertEquals(5, out.toString(StandardCharsets.UTF_8).lines().count());
    assertTrue(out.toString(StandardCharsets.UTF_8).startsWith("uns-greenfield "), out.toString());

    assertEquals(0, run(new byte[0], "example", "load-test"));
    // out.toByteArray() is evaluated before run resets out, so the load-test YAML arrives as the
    // stdin of validate -.
    assertEquals(0, run(out.toByteArray(), "validate", "-"), err.toString());
    assertEquals("ok", out.toString(StandardCharsets.UTF_8).strip());

    // An unknown scenario is a usage error: exit 2, nothing on stdout, and the name quoted on
    // stderr.
    assertEquals(2, run(new byte[0], "example", "nosuch"));
    assertEquals("", out.toString(StandardCharsets.UTF_8));
    assertTrue(err.toString(StandardCharsets.UTF_8).contains("unknown scenario 'nosuch'"), err.toString());
  }
}
