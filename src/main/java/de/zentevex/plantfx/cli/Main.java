/*
 * Parses the command line with picocli, runs one subcommand and turns the outcome into an exit
 * code. run builds a fresh Main holding the injected streams and environment variables, which the
 * subcommands reach through their @ParentCommand field. load is the shared path by which commands
 * read and check an environment file. Usage errors end with INVALID and exceptions from a command
 * with FAILURE; the log is configured only just before a command executes and is reset after every
 * run.
 */
package de.zentevex.plantfx.cli;

import de.zentevex.plantfx.Log;
import de.zentevex.plantfx.PlantFx;
import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.EnvironmentLoader;
import de.zentevex.plantfx.env.Problem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * Command line of plantfx: a simulated factory — its machines, processes and UNS data — from one YAML file.
 */
@CommandLine.Command(name = "plantfx", mixinStandardHelpOptions = true, versionProvider = Main.Version.class,
    description = "Simulates a factory: one YAML environment file, realistic MQTT traffic.",
    subcommands = {RunCommand.class, ValidateCommand.class, ModelCommand.class, ExampleCommand.class,
        UiCommand.class, NewCommand.class})
public final class Main implements Callable<Integer> {

  /** exit 0. */
  static final int OK = 0;
  /** exit 1: the command failed. */
  static final int FAILURE = 1;
  /** exit 2: usage error or problems in the file. */
  static final int INVALID = 2;
  /** Set when running as its own process through {@link #main}. */
  static volatile boolean standalone;

  /** Version line for {@code plantfx --version}. */
  static final class Version implements CommandLine.IVersionProvider {
    @Override
    public String[] getVersion() {
      return new String[] {"plantfx " + PlantFx.version()};
    }
  }

  // INHERIT makes the option valid on every subcommand as well; a word other than text or json
  // becomes a conversion error and so a usage error.
  @CommandLine.Option(names = "--log-format", scope = CommandLine.ScopeType.INHERIT, paramLabel = "text|json", defaultValue = "text",
      description = "Log format on stderr: ${COMPLETION-CANDIDATES} (default: ${DEFAULT-VALUE})",
      converter = LogFormatConverter.class)
  Log.Format logFormat = Log.Format.TEXT;

  // These four are set by run before parsing; commands use them instead of the System streams.
  InputStream in;
  PrintStream out;
  PrintStream err;
  Map<String, String> env;

  // Reached only when no subcommand was given; the exception goes through the parameter exception
  // handler below, which prints the usage and returns INVALID.
  @Override
  public Integer call() {
    // Without a subcommand show that one is needed plus the short help, spelled exactly like a usage error.
    throw new CommandLine.ParameterException(new CommandLine(this), "Missing command: run, validate, model, example, new or ui");
  }

  public static void main(String[] args) {
    // Set before run, so code running the command can tell a real process from an in-process call.
    standalone = true; // a real process, not an in-process call
    System.exit(run(args, System.in, System.out, System.err, System.getenv()));
  }

  /**
   * Injectable entry point for in-process tests.
   *
   * @return the exit code: {@value #OK}, {@value #FAILURE} or {@value #INVALID}
   */
  public static int run(String[] args, PrintStream out, PrintStream err, Map<String, String> env) {
    // Uses the real standard input; tests that pipe answers call the overload below.
    return run(args, System.in, out, err, env);
  }

  /** Like this, with standard input injected as well, so the piped paths (plantfx new) are testable. */
  public static int run(String[] args, InputStream in, PrintStream out, PrintStream err, Map<String, String> env) {
    // A new instance per call, so options parsed in one in-process run do not carry over into the
    // next.
    Main main = new Main();
    main.in = in;
    main.out = out;
    main.err = err;
    main.env = env;
    CommandLine cl = new CommandLine(main);
    // err is both the problem channel and the log channel; build UTF-8 writers on it so messages carrying
    // user content appear correctly on platforms that do not default to UTF-8.
    var errWriter = new PrintWriter(new OutputStreamWriter(err, StandardCharsets.UTF_8), true);
    // Auto-flushing UTF-8 writer for help and version output.
    cl.setOut(new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true));
    cl.setErr(errWriter);
    // Configure the log right before the command runs, so that help and parse errors do without it.
    cl.setExecutionStrategy(parseResult -> {
      Log.configure(main.logFormat, err);
      // RunLast executes the most specific command that was parsed, which is the subcommand when
      // there is one.
      return new CommandLine.RunLast().execute(parseResult);
    });
    // An unknown word gets suggestions where picocli has any; the usage follows, as with any other usage error.
    cl.setParameterExceptionHandler((ex, failedArgs) -> {
      var c = ex.getCommandLine();
      errWriter.println(ex.getMessage());
      // Only unmatched arguments carry suggestions; other parameter errors print just the message
      // and the usage.
      if (ex instanceof CommandLine.UnmatchedArgumentException u) {
        u.printSuggestions(errWriter);
      }
      c.usage(errWriter);
      errWriter.flush();
      return Main.INVALID;
    });
    // Any exception from a command is logged and ends with FAILURE.
    cl.setExecutionExceptionHandler((ex, c, parseResult) -> {
      Log.log("de.zentevex.plantfx", System.Logger.Level.ERROR, "failed", ex);
      return Main.FAILURE;
    });
    try {
      // Handlers above turn parse errors into INVALID and exceptions into FAILURE; otherwise the
      // command's own return value is the exit code.
      return cl.execute(args);
    } finally {
      // Flushed and reset even on an exception, so a following in-process run starts with a fresh
      // log.
      errWriter.flush();
      Log.reset();
    }
  }

  /** Loads an environment file (- for stdin); on failure a message goes to err and null to the caller. */
  Environment load(String file) {
    EnvironmentLoader.Loaded loaded;
    // "-" reads the whole of the injected input as UTF-8 and passes the absolute current directory
    // as the path.
    if (file.equals("-")) {
      String yaml;
      try {
        yaml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      } catch (IOException e) {
        err.println("cannot read standard input");
        return null;
      }
      loaded = EnvironmentLoader.loadString(yaml, Path.of("").toAbsolutePath(), env);
    } else {
      loaded = EnvironmentLoader.load(Path.of(file), env);
    }
    // Warnings are printed even when the file loads; only problems make the result null.
    for (Problem w : loaded.warnings()) {
      err.println("warning: " + w);
    }
    if (!loaded.problems().isEmpty()) {
      print(loaded.problems());
      return null;
    }
    err.flush();
    return loaded.environment();
  }

  private void print(List<Problem> problems) {
    for (Problem p : problems) {
      // A problem without a path prints only its message.
      err.println(p.path().isEmpty() ? p.message() : p.toString());
    }
    err.flush();
  }

  // Lets picocli report a bad --log-format value as a conversion error with the accepted words.
  static final class LogFormatConverter implements CommandLine.ITypeConverter<Log.Format> {
    @Override
    public Log.Format convert(String value) {
      try {
        return Log.Format.parse(value);
      } catch (IllegalArgumentException e) {
        throw new CommandLine.TypeConversionException("expected text or json, got " + value);
      }
    }
  }
}
