/*
 * Keeps the environment YAML files in one directory and reaches them only through plain names
 * matching NAME, so every path stays a direct child of dir. Writes take a per-name lock and
 * replace the file through an atomic temp-file move; new files are created with CREATE_NEW and get
 * their own UNS model path from ownModel. list and sharingModel scan the directory, for the menu
 * and for the model-clash warning a start gives. A small JSON file holds the last opened name, and
 * rename, delete and openInitial keep it in step. adoptFormer copies files once from a former
 * directory, guarded by a marker file.
 */
package de.zentevex.plantfx.ui;

import de.zentevex.plantfx.env.EnvironmentLoader;
import de.zentevex.plantfx.env.Problem;
import de.zentevex.plantfx.env.Scenarios;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The environments the bridge can start. The files live in one directory – one
 * YAML file per run configuration.
 *
 * <p>The last open one is written into the directory (in
 * {@code .plantfx-ui.json}), so it is found again at the next start.
 */
public final class Workspace {

  /**
   * What a directory listing needs to know about one file.
   *
   * @param valid         loadable without any environment variables, apart
   *                      from variables that are not set
   * @param needsPassword rejected for a missing password variable and for that
   *                      variable alone
   */
  public record EnvInfo(String name, Instant modified, boolean valid, boolean needsPassword) {
  }

  /** A plain {@code name.yaml}; the file name becomes the menu entry. */
  private static final Pattern NAME = Pattern.compile("[A-Za-z0-9._-]{1,64}\\.yaml");

  /**
   * Unlike the pattern in Session, this one has no group; the whole message must match.
   */
  private static final Pattern UNSET
      = Pattern.compile("environment variable [A-Za-z_][A-Za-z0-9_]* is not set");

  /**
   * The default UNS model line:
   * {@code output.unsModel: ./models/<base>-uns.yaml}, optionally quoted.
   */
  private static final Pattern DEFAULT_MODEL
      = Pattern.compile("(?m)^([ \\t]+unsModel:[ \\t]*)(['\"]?)\\./models/[A-Za-z0-9._-]+-uns\\.yaml\\2");

  /**
   * Holds a JSON object whose "last" key names the last opened file.
   */
  private static final String LAST_FILE = ".plantfx-ui.json";

  /** The last-open file of the former directory. */
  private static final String FORMER_LAST_FILE = ".fabrikat-ui.json";

  /** A marker that the environments of Fabrikat were copied here. */
  private static final String ADOPTED_FILE = ".adopted-fabrikat";

  /**
   * The directory may not exist yet; the writing methods create it, and the listing methods then
   * return empty.
   */
  private final Path dir;

  public Workspace(Path dir) {
    this.dir = dir;
  }

  /**
   * Where environments are kept – one directory, one file per run
   * configuration. {@code -Dplantfx.workspace} puts it anywhere.
   *
   * <p>Otherwise: {@code $XDG_DATA_HOME/plantfx/environments} (or
   * {@code ~/.local/share/plantfx/environments}), and
   * {@code ~/Library/Application Support/Plant.fx/environments} on macOS.
   */
  public static Path defaultDir() {
    // The property wins over everything else, and a relative value is made absolute against the
    // working directory.
    String given = System.getProperty("plantfx.workspace");
    if (given != null && !given.isBlank()) {
      return Path.of(given).toAbsolutePath();
    }
    String home = System.getProperty("user.home");
    // The check is case-insensitive and only looks for "mac" anywhere in os.name.
    if (System.getProperty("os.name", "").toLowerCase().contains("mac")) {
      return Path.of(home, "Library", "Application Support", "Plant.fx", "environments");
    }
    String xdg = System.getenv("XDG_DATA_HOME");
    // An unset or blank XDG_DATA_HOME falls back to ~/.local/share.
    Path base = xdg == null || xdg.isBlank() ? Path.of(home, ".local", "share") : Path.of(xdg);
    return base.resolve("plantfx").resolve("environments");
  }

  /**
   * Where Fabrikat kept its environments. Only read, by {@link #adoptFormer}.
   */
  public static Path formerDefaultDir() {
    String home = System.getProperty("user.home");
    if (System.getProperty("os.name", "").toLowerCase().contains("mac")) {
      return Path.of(home, "Library", "Application Support", "Fabrikat", "environments");
    }
    String xdg = System.getenv("XDG_DATA_HOME");
    Path base = xdg == null || xdg.isBlank() ? Path.of(home, ".local", "share") : Path.of(xdg);
    return base.resolve("fabrikat").resolve("environments");
  }

  /**
   * Copies the environments of Fabrikat from {@code former} into {@code dir},
   * once: the file names are kept, existing ones are not touched, only
   * {@code .yaml} files are taken. A marker file is written into {@code dir},
   * so a later call does not adopt them again.
   *
   * @return the names copied, sorted – empty for a second run or a missing
   * former directory
   */
  public static List<String> adoptFormer(Path dir, Path former) throws IOException {
    ArrayList<String> copied = new ArrayList<>();
    Path marker = dir.resolve(ADOPTED_FILE);
    // The marker is written only after everything is copied, so a call that failed partway is
    // retried; files already copied are then skipped as existing.
    if (!Files.isDirectory(former) || Files.exists(marker)) {
      return copied;
    }
    Files.createDirectories(dir);
    try (DirectoryStream<Path> files = Files.newDirectoryStream(former, "*.yaml")) {
      for (Path p : files) {
        String name = p.getFileName().toString();
        // The glob also lets through names that NAME rejects, such as names over 64 characters;
        // files that already exist here are left untouched.
        if (!validName(name) || !Files.isRegularFile(p) || Files.exists(dir.resolve(name))) {
          continue;
        }
        // COPY_ATTRIBUTES keeps the modification times that list reports.
        Files.copy(p, dir.resolve(name), StandardCopyOption.COPY_ATTRIBUTES);
        copied.add(name);
      }
    }
    Path last = former.resolve(FORMER_LAST_FILE);
    // The former last-open file is taken only when this directory has none of its own.
    if (Files.isRegularFile(last) && !Files.exists(dir.resolve(LAST_FILE))) {
      Files.copy(last, dir.resolve(LAST_FILE));
    }
    Files.writeString(marker, "environments of Fabrikat copied from " + former + "\n");
    copied.sort(null);
    return copied;
  }

  static boolean validName(String name) {
    return name != null && NAME.matcher(name).matches();
  }

  public Path dir() {
    return dir;
  }

  /** The file of {@code name}, which must be a plain {@code name.yaml}. */
  private Path file(String name) {
    // A name with a slash, such as "../x.yaml", or one ending in ".yml" is rejected, so the
    // resolved path always stays inside dir.
    if (name == null || !NAME.matcher(name).matches()) {
      throw new IllegalArgumentException("invalid environment name: " + name);
    }
    return dir.resolve(name);
  }

  /** The environments, by name – each with the facts the menu decides by. */
  public List<EnvInfo> list() {
    ArrayList<EnvInfo> out = new ArrayList<>();
    if (!Files.isDirectory(dir)) {
      return out;
    }
    try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.yaml")) {
      for (Path p : files) {
        String name = p.getFileName().toString();
        if (NAME.matcher(name).matches() && Files.isRegularFile(p)) {
          // Each listed file is loaded twice, once for valid and once for needsPassword, so
          // listing cost grows with the number of files.
          out.add(new EnvInfo(name, Files.getLastModifiedTime(p).toInstant(),
              valid(p), needsPassword(p)));
        }
      }
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
    out.sort(java.util.Comparator.comparing(EnvInfo::name));
    return out;
  }

  /**
   * Lenient validity: loaded without environment variables, problems that
   * only come from unset variables do not count.
   */
  private static boolean valid(Path p) {
    // With no variables, every variable reference comes out as unset; those problems count as
    // valid, and any other problem makes the file invalid.
    return EnvironmentLoader.load(p, java.util.Map.of()).problems().stream()
        .allMatch(x -> UNSET.matcher(x.message()).matches());
  }

  private static boolean needsPassword(Path p) {
    // Loaded against the real environment: the only problems are the unset
    // variable of broker.password.
    List<Problem> problems
        = EnvironmentLoader.load(p, System.getenv()).problems();
    // An empty problem list gives false: a file that loads needs no password.
    return !problems.isEmpty() && problems.stream().allMatch(x
        -> x.path().equals("broker.password") && UNSET.matcher(x.message()).matches());
  }

  /** The content of {@code name}. */
  public String read(String name) {
    try {
      return Files.readString(file(name));
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }

  /**
   * A lock per name: writes to one file within this process must not
   * interleave.
   */
  private final java.util.concurrent.ConcurrentHashMap<String, Object> locks
      = new java.util.concurrent.ConcurrentHashMap<>();

  private Object lock(String name) {
    // computeIfAbsent hands every caller the same object for a name; entries are never removed.
    return locks.computeIfAbsent(name, k -> new Object());
  }

  /**
   * Read-modify-write under the lock of {@code name}. Unchanged content is not
   * written back.
   */
  public List<Problem> update(String name, java.util.function.UnaryOperator<String> change) {
    // write below takes this same lock again; Java monitors are reentrant, so update holds it from
    // the read through the write.
    synchronized (lock(name)) {
      String before = read(name);
      String after = change.apply(before);
      // A null result from change, or an unchanged text, writes nothing and reports no problems.
      if (after == null || after.equals(before)) {
        return List.of();
      }
      return write(name, after);
    }
  }

  /** Write {@code yaml} to {@code name}; the parse problems, empty when loadable. */
  public List<Problem> write(String name, String yaml) {
    synchronized (lock(name)) {
      return writeLocked(name, yaml);
    }
  }

  private List<Problem> writeLocked(String name, String yaml) {
    Path f = file(name);
    // Write to a sibling first and move it over the file: the file name must
    // never show a half-written state.
    Path tmp = null;
    try {
      Files.createDirectories(dir);
      // The temp file is created in the target directory, so the move stays on one file store,
      // where ATOMIC_MOVE can work.
      tmp = Files.createTempFile(dir, ".write-", ".tmp");
      Files.writeString(tmp, yaml);
      // The temp file gets the permissions of the file it replaces, or
      // rw-r--r-- for a new one, where the file store knows posix permissions.
      if (Files.getFileStore(tmp).supportsFileAttributeView(PosixFileAttributeView.class)) {
        // For example, an existing rw------- file keeps rw-------.
        Files.setPosixFilePermissions(tmp, Files.isRegularFile(f)
            ? Files.getPosixFilePermissions(f)
            : PosixFilePermissions.fromString("rw-r--r--"));
      }
      // Readers see either the old text or the new text, never part of one.
      Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      // Set to null on success, so the finally block does not delete the file that was just moved
      // into place.
      tmp = null;
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    } finally {
      if (tmp != null) {
        try {
          Files.deleteIfExists(tmp);
        } catch (IOException ignore) {
        }
      }
    }
    // Validated after the save: a YAML text with problems is still written, and its problems are
    // returned to the caller.
    return EnvironmentLoader.loadString(yaml, dir.toAbsolutePath(), java.util.Map.of())
        .problems();
  }

  /**
   * Create a new environment file from a scenario. Existing files are never
   * overwritten.
   */
  public String create(String template, String name) {
    Path f = file(name);
    // Checked before anything is written; an unknown template throws with the message from
    // Scenarios.unknown.
    if (Scenarios.resolve(template) == null) {
      throw new IllegalArgumentException(Scenarios.unknown(template));
    }
    createNew(f, Scenarios.yaml(template));
    return name;
  }

  /**
   * Create a new environment file with {@code yaml}. Existing files are never
   * overwritten.
   */
  public String createWith(String name, String yaml) {
    createNew(file(name), yaml);
    return name;
  }

  /**
   * Copy {@code from} to {@code name}. The file must not exist yet.
   *
   * @return {@code name}
   */
  public String copy(String from, String name) {
    Path src = file(from);
    Path f = file(name);
    try {
      // A copy also goes through createNew, so it gets a model path of its own instead of sharing
      // the source's.
      createNew(f, Files.readString(src));
      return name;
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }

  /**
   * {@code yaml} with a default model path pointed at a model file of its own:
   * {@code ./models/<stem>-uns.yaml}, the stem being {@code fileName} without
   * {@code .yaml}. Only the first default model line is replaced; its quotes
   * are kept.
   */
  static String ownModel(String yaml, String fileName) {
    // For example, "line-2.yaml" gives stem "line-2" and "./models/line-2-uns.yaml"; "a-uns.yaml"
    // gives "./models/a-uns.yaml" with no second suffix.
    String stem = fileName.endsWith(".yaml")
        ? fileName.substring(0, fileName.length() - ".yaml".length()) : fileName;
    String model = "./models/" + stem + (stem.endsWith("-uns") ? "" : "-uns") + ".yaml";
    // quoteReplacement keeps the replacement literal; the \2 backreference in DEFAULT_MODEL
    // requires a closing quote that matches the opening one.
    return DEFAULT_MODEL.matcher(yaml)
        .replaceFirst(m -> java.util.regex.Matcher.quoteReplacement(
            m.group(1) + m.group(2) + model + m.group(2)));
  }

  /** An {@code unsModel:} line; captures the path, quoted or bare. */
  private static final Pattern MODEL = Pattern.compile("(?m)^[ \\t]+unsModel:[ \\t]*(['\"]?)([^'\"#\\s]+)\\1");

  /**
   * The other environments whose first {@code unsModel} path resolves to
   * {@code model}. Paths with {@code ${} are not compared; unreadable files are
   * skipped.
   */
  public List<String> sharingModel(String name, Path model) {
    // Normalizing both sides makes "./models/x.yaml" and "models/x.yaml" compare equal.
    Path target = model.toAbsolutePath().normalize();
    List<String> out = new ArrayList<>();
    for (String other : listNames()) {
      if (other.equals(name)) {
        continue;
      }
      Matcher m;
      try {
        // Read directly, without the per-name lock.
        m = MODEL.matcher(Files.readString(dir.resolve(other)));
      } catch (IOException | java.io.UncheckedIOException ex) {
        continue;
      }
      // Only the first unsModel line counts; an absolute path in it resolves to itself.
      if (m.find() && !m.group(2).contains("${")
          && dir.toAbsolutePath().resolve(m.group(2)).normalize().equals(target)) {
        out.add(other);
      }
    }
    return out;
  }

  /** The environment names, sorted – like {@link #list} without the parsing. */
  private List<String> listNames() {
    ArrayList<String> out = new ArrayList<>();
    if (!Files.isDirectory(dir)) {
      return out;
    }
    try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.yaml")) {
      for (Path p : files) {
        String n = p.getFileName().toString();
        if (NAME.matcher(n).matches() && Files.isRegularFile(p)) {
          out.add(n);
        }
      }
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
    out.sort(null);
    return out;
  }

  /**
   * Create {@code f} with {@code yaml}; the file must not exist yet.
   */
  private void createNew(Path f, String yaml) {
    // Every created file, whether from a template, from given text or from a copy, has its first
    // default model line renamed after itself.
    yaml = ownModel(yaml, f.getFileName().toString());
    try {
      Files.createDirectories(dir);
      // CREATE_NEW makes the existence check and the creation a single step.
      Files.writeString(f, yaml, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
    } catch (FileAlreadyExistsException e) {
      throw new IllegalStateException("already exists: " + f.getFileName());
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }

  /** Rename {@code from} to {@code to}, updating the last-opened name. */
  public void rename(String from, String to) {
    Path src = file(from);
    Path dst = file(to);
    // A file appearing after this check still makes the move fail, because it is done without
    // REPLACE_EXISTING.
    if (Files.exists(dst)) {
      throw new IllegalStateException("already exists: " + to);
    }
    try {
      Files.move(src, dst);
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
    // The last-opened name is moved along only when it named the renamed file.
    if (marker().filter(from::equals).isPresent()) {
      last(to);
    }
  }

  /** Delete {@code name}; its last-opened mark is deleted with it. */
  public void delete(String name) {
    try {
      // A missing file is not an error; the last-opened mark is still removed if it names this
      // file.
      Files.deleteIfExists(file(name));
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
    if (marker().filter(name::equals).isPresent()) {
      try {
        Files.deleteIfExists(dir.resolve(LAST_FILE));
      } catch (IOException e) {
        throw new java.io.UncheckedIOException(e);
      }
    }
  }

  /**
   * The last opened environment, when it is still in the directory.
   */
  public Optional<String> last() {
    // The marker can name a file that has since gone; that counts as no last environment.
    return marker().filter(s -> Files.isRegularFile(dir.resolve(s)));
  }

  private Optional<String> marker() {
    Path f = dir.resolve(LAST_FILE);
    try {
      if (!Files.isRegularFile(f)) {
        return Optional.empty();
      }
      // Anything other than a JSON object with a string "last" that matches NAME counts as no
      // marker; Json parse errors arrive as IllegalArgumentException.
      if (Json.parse(Files.readString(f)) instanceof Map<?, ?> m
          && m.get("last") instanceof String s && NAME.matcher(s).matches()) {
        return Optional.of(s);
      }
    } catch (IOException | IllegalArgumentException ignore) {
      // An unreadable marker counts as none.
    }
    return Optional.empty();
  }

  /** Remember {@code name} as the open environment for the next start. */
  public void last(String name) {
    Path f = file(name);
    try {
      Files.createDirectories(dir);
      // The whole file is overwritten, directly and not through a temp file.
      Files.writeString(dir.resolve(LAST_FILE),
          Json.write(Map.of("last", f.getFileName().toString())));
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }

  /**
   * What the UI opens first: the last open environment, else the first one in
   * the directory, else a new {@code example.yaml} from the default scenario.
   */
  public String openInitial() {
    Optional<String> last = last();
    if (last.isPresent()) {
      return last.get();
    }
    List<EnvInfo> all = list();
    // The first entry is the first name in sorted order.
    String name = all.isEmpty()
        ? create("brownfield-mixed", "example.yaml") : all.get(0).name();
    // Remembered, so the next openInitial takes the last() path.
    last(name);
    return name;
  }
}
