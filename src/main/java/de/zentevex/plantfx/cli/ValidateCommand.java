/*
 * Checks an environment file by loading it through main.load. It exits with 2 when loading fails;
 * otherwise it prints "ok" and exits with 0.
 */
package de.zentevex.plantfx.cli;

import java.util.concurrent.Callable;

import picocli.CommandLine;

/** The {@code plantfx validate} command: print the problems of an environment file. */
@CommandLine.Command(name = "validate", description =
        "Checks an environment file; problems are printed as path: message.")
final class ValidateCommand implements Callable<Integer> {

    @CommandLine.ParentCommand
    Main main;

    @CommandLine.Parameters(index = "0", paramLabel = "FILE", description = "the environment file, - for stdin")
    String file;

    @Override
    public Integer call() {
        // A null result is the only failure signal, and nothing further is printed here then.
        if (main.load(file) == null) {
            return 2;
        }
        main.out.println("ok");
        return 0;
    }
}
