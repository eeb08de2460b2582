/*
 * Runs an interactive interview that fills Answers, then lets Preview check them and render the
 * YAML. call first checks the output path, seeds the style from --style or askStyle, then
 * interview keeps asking Interview.steps(answers) for the first question not yet asked, so later
 * steps can depend on earlier answers. ask prompts until sets turns a line into values merged with
 * Answers.with. The reader and the line count are shared by all prompts: prompt advances both and
 * throws EndOfInput at end of stream, which call turns into INVALID or FAILURE depending on
 * whether any line was read.
 */
package de.zentevex.plantfx.cli;

import de.zentevex.plantfx.env.Problem;
import de.zentevex.plantfx.guided.Answers;
import de.zentevex.plantfx.guided.Asked;
import de.zentevex.plantfx.guided.Interview;
import de.zentevex.plantfx.guided.Kind;
import de.zentevex.plantfx.guided.Option;
import de.zentevex.plantfx.guided.Preview;
import de.zentevex.plantfx.guided.Step;
import de.zentevex.plantfx.guided.Style;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * Builds an environment file by dialog: the questions go to stderr, the answers are read from stdin, so the command
 * works on a terminal, with a pipe and in a test alike. {@link Interview} supplies the questions and {@link Preview}
 * checks and renders the result.
 */
@CommandLine.Command(name = "new",
    description = "Asks what you want to build or to achieve and prints the environment file (to stdout, or to FILE "
        + "with -o). Reads its answers from standard input, so they can be piped.")
final class NewCommand implements Callable<Integer> {

  @CommandLine.ParentCommand
  Main main;

  /**
   * Parsed by Style.of; an unknown word fails with INVALID before any question is asked.
   */
  @CommandLine.Option(names = "--style", paramLabel = "blocks|goal",
      description = "how to word the questions: by building blocks, or by what you want to achieve (default: ask)")
  String style;

  @CommandLine.Option(names = {"-o", "--output"}, paramLabel = "FILE",
      description = "writes the file here; refused if it exists")
  Path output;

  /**
   * Created in call before the first prompt; prompt depends on it.
   */
  private BufferedReader reader;
  /**
   * Counts lines read, so end of input can be told apart from no input at all.
   */
  private int lines;

  /** Standard input ended. */
  private static final class EndOfInput extends Exception {
  }

  @Override
  public Integer call() throws IOException {
    // Checked early so the user is not interviewed for nothing; CREATE_NEW still catches a file
    // that appears during the dialog.
    if (output != null && Files.exists(output)) {
      main.err.println(output + " exists; choose another file or remove it");
      return Main.INVALID;
    }
    // The directory is checked before the first question, so the dialog never ends at the file system.
    if (output != null) {
      // The absolute form gives a bare file name the current directory as parent; getParent is
      // null only for a root.
      Path parent = output.toAbsolutePath().getParent();
      if (parent != null && !Files.isDirectory(parent)) {
        main.err.println("the directory " + parent + " does not exist; create it first");
        return Main.FAILURE;
      }
    }
    Answers answers = Answers.of(Map.of());
    if (style != null) {
      try {
        // The id of the parsed style is stored, so "style" holds the same canonical value askStyle
        // would set.
        answers = answers.with(Map.of("style", Style.of(style).id()));
      } catch (IllegalArgumentException e) {
        main.err.println(e.getMessage());
        return Main.INVALID;
      }
    }
    reader = new BufferedReader(new InputStreamReader(main.in, StandardCharsets.UTF_8));
    try {
      if (style == null) {
        answers = askStyle(answers);
      }
      answers = interview(answers);
    } catch (EndOfInput e) {
      main.err.println();
      // With no line read at all, stdin most likely was not a terminal, so the hint points to the
      // ready templates.
      if (lines == 0) {
        main.err.println("plantfx new asks its questions on the terminal; for a ready file see: plantfx example --list");
        return Main.INVALID;
      }
      main.err.println("input ended before the interview was finished; nothing was written");
      return Main.FAILURE;
    }

    // Problems found here end with INVALID before anything is written.
    Preview preview = Preview.of(answers, Path.of("").toAbsolutePath());
    if (!preview.problems().isEmpty()) {
      for (Problem p : preview.problems()) {
        main.err.println(p.path().isEmpty() ? p.message() : p.toString());
      }
      return Main.INVALID;
    }
    main.err.println(summary(preview.summary()));

    String yaml = preview.yaml();
    if (output != null) {
      try {
        // CREATE_NEW refuses to overwrite, even if the file was created after the first check.
        Files.writeString(output, yaml, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
      } catch (FileAlreadyExistsException e) {
        main.err.println(output + " exists; choose another file or remove it");
        return Main.INVALID;
      }
      main.err.println("wrote " + output);
    } else {
      // Only the YAML goes to stdout; questions and the summary go to stderr, so piping stdout
      // yields a clean file.
      main.out.write(yaml.getBytes(StandardCharsets.UTF_8));
      main.out.flush();
    }
    return Main.OK;
  }

  /** Headline of the preview: the size and the load figures in one line. */
  static String summary(Preview.Summary s) {
    // Example: 2 sites, 10 machines, 300 tags, 149.6 msg/s and no Sparkplug give "2 sites, 10
    // machines, 300 tags, about 150 msg/s".
    String line = s.sites() + " sites, " + s.machines() + " machines, " + s.tags() + " tags, about ";
    if (s.sparkplugPerSecond() > 0) {
      return line + Math.round(s.perSecond()) + " msg/s in the UNS, "
          + Math.round(s.sparkplugPerSecond()) + " msg/s Sparkplug";
    }
    return line + Math.round(s.perSecond()) + " msg/s";
  }

  /** The first question: by which wording. {@code --style} skips it. */
  private Answers askStyle(Answers answers) throws IOException, EndOfInput {
    main.err.println("How do you want to be asked?");
    main.err.println("  1) By building blocks: company, sites, lines, cells");
    main.err.println("  2) By what you want to achieve");
    // Anything but empty, 1 or 2 prints a hint and asks again.
    while (true) {
      String line = prompt("Style [1]: ");
      if (line.isEmpty() || line.equals("1")) {
        return answers.with(Map.of("style", Style.BLOCKS.id()));
      }
      if (line.equals("2")) {
        return answers.with(Map.of("style", Style.GOAL.id()));
      }
      main.err.println("enter 1 or 2");
    }
  }

  /** Asks until {@link Interview#steps} has no question left that was not asked yet. */
  private Answers interview(Answers answers) throws IOException, EndOfInput {
    // Ids asked so far; a question is asked once even if the steps are rebuilt.
    Set<String> asked = new HashSet<>();
    String shown = null;
    while (true) {
      Step step = null;
      Asked next = null;
      // The steps are rebuilt from the current answers on every round, and the null check keeps
      // the first unasked question in step order.
      for (Step s : Interview.steps(answers)) {
        for (Asked q : s.questions()) {
          if (next == null && !asked.contains(q.id())) {
            step = s;
            next = q;
          }
        }
      }
      if (next == null) {
        return answers;
      }
      // The section heading before the section's first question.
      if (!step.id().equals(shown)) {
        main.err.println();
        main.err.println("== " + step.title() + " ==");
        shown = step.id();
      }
      // Marked before asking, so an empty answer does not bring the same question back.
      asked.add(next.id());
      answers = ask(answers, next);
    }
  }

  private Answers ask(Answers answers, Asked q) throws IOException, EndOfInput {
    main.err.println();
    main.err.println(q.label());
    if (q.help() != null) {
      main.err.println("  " + q.help());
    }
    // Options are numbered from 1 to match index.
    List<Option> options = q.options();
    for (int i = 0; i < options.size(); i++) {
      main.err.println("  " + (i + 1) + ") " + options.get(i).label());
      if (options.get(i).hint() != null) {
        // The hint aligns below the label.
        main.err.println("     " + options.get(i).hint());
      }
    }
    // An empty answer keeps the current value, shown in brackets.
    String def = defaultText(q);
    // The comma hint is shown only for multiple choice.
    String hint = q.kind() == Kind.MULTI ? " (numbers separated by commas, none for no choice)" : "";
    while (true) {
      // Choices ask for a number; free answers show the range or y/n instead.
      String line = prompt(q.kind() == Kind.CHOICE || q.kind() == Kind.MULTI
          ? "Your choice" + hint + def + ": "
          : "Answer" + rangeText(q) + def + ": ");
      if (line.isEmpty()) {
        return answers; // the current value stands, so there is nothing to add
      }
      try {
        return answers.with(sets(q, line));
      } catch (IllegalArgumentException e) {
        main.err.println(e.getMessage());
      }
    }
  }

  /** What an empty answer keeps: the current value, as option numbers for choices. */
  private static String defaultText(Asked q) {
    // No current value means no bracket, and an empty answer adds nothing.
    Object v = q.value();
    if (v == null) {
      return "";
    }
    switch (q.kind()) {
      case CHOICE -> {
        for (int i = 0; i < q.options().size(); i++) {
          // The first option whose value equals the current one gives the number; if none matches,
          // no bracket is shown.
          if (q.options().get(i).value().equals(v)) {
            return " [" + (i + 1) + "]";
          }
        }
        return "";
      }
      case MULTI -> {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < q.options().size(); i++) {
          // A current value that is not a list matches no option and shows as "none".
          if (v instanceof List<?> l && l.contains(q.options().get(i).value())) {
            numbers.add(String.valueOf(i + 1));
          }
        }
        // Example: options a, b and c with the current value [a, c] show " [1,3]".
        return " [" + (numbers.isEmpty() ? "none" : String.join(",", numbers)) + "]";
      }
      case TOGGLE -> {
        return " [" + (Boolean.TRUE.equals(v) ? "y" : "n") + "]";
      }
      default -> {
        return " [" + v + "]";
      }
    }
  }

  /** The range behind a free number, so the user does not have to guess and retry. */
  private static String rangeText(Asked q) {
    if (q.kind() == Kind.NUMBER && q.min() != null && q.max() != null) {
      return " (" + q.min() + " to " + q.max() + ")";
    }
    if (q.kind() == Kind.TOGGLE) {
      return " (y/n)";
    }
    return "";
  }

  /** Turns an input line into sets; the questions define their vocabulary, invalid means an exception. */
  private static Map<String, Object> sets(Asked q, String line) {
    Map<String, Object> sets = new LinkedHashMap<>();
    switch (q.kind()) {
      // A choice merges its option's whole sets map, which can set several answers at once.
      case CHOICE -> sets.putAll(q.options().get(index(q, line.trim())).sets());
      case MULTI -> {
        List<String> chosen = new ArrayList<>();
        if (!line.trim().equalsIgnoreCase("none")) {
          // Example: "2, 3,2" picks the values of options 2 and 3; the repeated 2 is dropped.
          for (String part : line.split(",")) {
            String value = q.options().get(index(q, part.trim())).value();
            if (!chosen.contains(value)) { // each option counts once
              chosen.add(value);
            }
          }
        }
        // "none" sets an empty choice rather than keeping the current one.
        sets.put(q.id(), chosen);
      }
      case TOGGLE -> {
        // Case-insensitive; any other word throws and the question is repeated.
        switch (line.trim().toLowerCase()) {
          case "y", "yes", "true" -> sets.put(q.id(), true);
          case "n", "no", "false" -> sets.put(q.id(), false);
          default -> throw new IllegalArgumentException(q.id() + ": answer y or n");
        }
      }
      case NUMBER -> {
        String t = line.trim();
        try {
          // Integers are tried first, so "3" is stored as a Long and "2.5" as a Double.
          sets.put(q.id(), Long.parseLong(t));
        } catch (NumberFormatException e) {
          try {
            sets.put(q.id(), Double.parseDouble(t));
          } catch (NumberFormatException e2) {
            throw new IllegalArgumentException(q.id() + ": must be a number, got " + t);
          }
        }
      }
      // Text is kept as prompt returned it, already stripped.
      case TEXT -> sets.put(q.id(), line);
      // Any other kind sets nothing, so the returned map is empty.
      default -> {
      }
    }
    return sets;
  }

  /** Option numbers count from 1 in list order. */
  private static int index(Asked q, String text) {
    try {
      int n = Integer.parseInt(text);
      // Accepted only from 1 to the option count; a non-number or out-of-range number falls
      // through to the same exception.
      if (n >= 1 && n <= q.options().size()) {
        return n - 1;
      }
    } catch (NumberFormatException ignored) {
      // reported by the exception below
    }
    throw new IllegalArgumentException(q.id() + ": enter a number from 1 to "
        + q.options().size() + ", got '" + text + "'");
  }

  private String prompt(String text) throws IOException, EndOfInput {
    main.err.print(text);
    main.err.flush();
    // null means the stream ended, not an empty line.
    String line = reader.readLine();
    if (line == null) {
      throw new EndOfInput();
    }
    lines++;
    // Leading and trailing blanks are dropped, so a line of spaces counts as empty.
    return line.strip();
  }
}
