/*
 * Writes one of three things to the parent command's stdout: a listing with one scenario per line
 * under --list, the YAML of a named scenario, or the reference file bundled on the classpath.
 * --list takes precedence over a SCENARIO argument. An unknown scenario writes Scenarios.unknown's
 * message to stderr and returns INVALID, leaving stdout empty.
 */
package de.zentevex.plantfx.cli;

import de.zentevex.plantfx.env.Scenarios;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * Prints an example environment file to stdout: without an argument the annotated reference file, with a scenario
 * its YAML template.
 */
@CommandLine.Command(name = "example",
    description = "Prints an example environment file to stdout: without SCENARIO the annotated reference, else a scenario template (--list names them).")
final class ExampleCommand implements Callable<Integer> {

  /**
   * Injected by picocli, so the command writes to the streams given to Main.run and tests can
   * capture them.
   */
  @CommandLine.ParentCommand
  Main main;

  @CommandLine.Parameters(index = "0", arity = "0..1", paramLabel = "SCENARIO",
      description = "uns-greenfield, ignition-scada, brownfield-mixed, sparkplug-conformance or load-test "
          + "(small, large: the scenarios closest to the templates of before)")
  String scenario;

  @CommandLine.Option(names = "--list", description = "lists the scenarios with a line each")
  boolean list;

  @Override
  public Integer call() throws IOException {
    if (list) {
      StringBuilder sb = new StringBuilder();
      for (Scenarios.Scenario s : Scenarios.ALL) {
        // Padding the id to 22 characters lines up the descriptions.
        sb.append(String.format("%-22s %s%n", s.id(), s.description()));
      }
      main.out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    } else if (scenario != null) {
      // The name is resolved before anything is written, so an unknown name never leaves partial
      // output.
      if (Scenarios.resolve(scenario) == null) {
        main.err.write((Scenarios.unknown(scenario) + "\n").getBytes(StandardCharsets.UTF_8));
        main.err.flush();
        return Main.INVALID;
      }
      main.out.write(Scenarios.yaml(scenario).getBytes(StandardCharsets.UTF_8));
    } else {
      try (InputStream in = Main.class.getResourceAsStream("/de/zentevex/plantfx/example.yaml")) {
        // The bundled file is copied byte for byte, without decoding.
        main.out.write(in.readAllBytes());
      }
    }
    // Every branch ends here, so the output is flushed before OK is returned.
    main.out.flush();
    return Main.OK;
  }
}
