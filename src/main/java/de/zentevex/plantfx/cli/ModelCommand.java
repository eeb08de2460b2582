/*
 * Loads an environment through Main.load, generates the plant from it with PlantGenerator and
 * writes the model as UTF-8 to the parent command's stdout. A file that fails to load returns
 * INVALID, its problems already printed on stderr by load.
 */
package de.zentevex.plantfx.cli;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.model.UnsModelWriter;
import de.zentevex.plantfx.plant.PlantGenerator;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code plantfx model environment.yaml} writes the i3X model of an environment to stdout.
 */
@CommandLine.Command(name = "model", description = "Writes the i3X model of an environment to stdout.")
final class ModelCommand implements Callable<Integer> {

  @CommandLine.ParentCommand
  Main main;

  @CommandLine.Parameters(index = "0", paramLabel = "FILE", description = "the environment file, - for stdin")
  String file;

  @Override
  public Integer call() throws IOException {
    Environment env = main.load(file);
    if (env == null) {
      return Main.INVALID;
    }
    // The writer is flushed but not closed, so the shared output stream stays open for the caller.
    Writer w = new OutputStreamWriter(main.out, StandardCharsets.UTF_8);
    UnsModelWriter.write(env, PlantGenerator.generate(env), w);
    w.flush();
    return Main.OK;
  }
}
