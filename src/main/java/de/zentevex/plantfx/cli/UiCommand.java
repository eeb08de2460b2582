/*
 * Serves the browser UI for a workspace and keeps the process alive until it is stopped. call
 * first settles the workspace and the environment name, either from FILE or from the default
 * workspace after copying environments over from a former default directory. It then starts a
 * UiServer sharing one Session, prints the tokenised URL, and optionally opens a browser or starts
 * the environment. Finally it blocks on a one-count latch that shutdown releases, called from the
 * shutdown hook or, with --exit-with-stdin, from a watchdog reading stdin to its end. Every path
 * stops the session before closing the server.
 */
package de.zentevex.plantfx.cli;

import de.zentevex.plantfx.Log;
import de.zentevex.plantfx.ui.InvalidEnvironment;
import de.zentevex.plantfx.ui.Session;
import de.zentevex.plantfx.ui.UiServer;
import de.zentevex.plantfx.ui.Workspace;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import picocli.CommandLine;

/** Serves the workspace UI and lets it run and stop the simulation. */
@CommandLine.Command(name = "ui", description =
        "Serves the Plant.fx user interface; prints its URL (with the access token) to stdout."
        + " SIGTERM stops a running simulation cleanly, then exits.")
final class UiCommand implements Callable<Integer> {

    /**
     * Only plain names of up to 64 allowed characters followed by .yaml pass, so separators and
     * spaces cannot appear. For example, "plant-1.yaml" passes and "my plant.yaml" does not.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9._-]{1,64}\\.yaml");

    @CommandLine.ParentCommand
    Main main;

    @CommandLine.Parameters(index = "0", arity = "0..1", paramLabel = "FILE",
            description = "the environment to select; its folder becomes the workspace"
                    + " (default: the last used one in the default workspace)")
    String file;

    @CommandLine.Option(names = "--port", paramLabel = "N", description = "the port, 0 for a free one (default)",
            defaultValue = "0")
    int port;

    @CommandLine.Option(names = "--bind", paramLabel = "ADDR",
            description = "the address to listen on (default: 127.0.0.1); anything else makes the UI"
                    + " reachable from the network, protected only by its token")
    String bind;

    @CommandLine.Option(names = "--open", description = "open the UI in the browser")
    boolean open;

    @CommandLine.Option(names = "--start", description = "start the selected environment at once")
    boolean start;

    @CommandLine.Option(names = "--exit-with-stdin",
            description = "stop (as on SIGTERM) when stdin reaches its end: the process then ends with"
                    + " the one that started it (the desktop app)")
    boolean exitWithStdin;

    @Override
    public Integer call() throws Exception {
        // --- the environment and its workspace ------
        final String name;
        final Workspace ws;
        if (file != null) {
            // Normalising first means the real final name is checked, as with "dir/../x.yaml". A
            // root path has no file name, becomes "", and fails the pattern.
            Path f = Path.of(file).toAbsolutePath().normalize();
            name = f.getFileName() == null ? "" : f.getFileName().toString();
            if (!NAME.matcher(name).matches()) {
                main.err.println(file + ": the file name must match [A-Za-z0-9._-]{1,64}.yaml");
                return 2;
            }
            if (!Files.isRegularFile(f)) {
                main.err.println(file + ": no such file");
                return 2;
            }
            // The file's folder becomes the workspace. An absolute path with a file name always
            // has a parent here.
            ws = new Workspace(f.getParent());
            ws.last(name); // remembered as the last used environment
        } else {
            ws = new Workspace(Workspace.defaultDir());
            try {
                // take over the environments of Fabrikat's former default workspace
                List<String> adopted = Workspace.adoptFormer(ws.dir(), Workspace.formerDefaultDir());
                if (!adopted.isEmpty()) {
                    Log.log("de.zentevex.plantfx", System.Logger.Level.INFO, "copied the environments of Fabrikat into "
                            + ws.dir() + ": " + String.join(", ", adopted), null);
                }
            } catch (IOException e) {
                Log.log("de.zentevex.plantfx", System.Logger.Level.WARNING,
                        "cannot copy the environments of Fabrikat: " + e.getMessage(), null);
            }
            // Without FILE, the workspace decides which environment is selected.
            name = ws.openInitial();
        }
        // --- serve and announce -----------------
        Session session = new Session(ws);
        // With port 0 the system picks a free port, so the URL reads the real one back from
        // server.port(). A null bind is passed through unchanged.
        UiServer server = UiServer.start(ws, session, bind, port);
        // the host to put in the URL
        String host = bind == null ? "127.0.0.1" : UiServer.urlHost(bind);
        // The token travels in the query string; the bind option describes it as the only
        // protection of the UI.
        String url = "http://" + host + ":" + server.port() + "/?t=" + server.token();
        // --- run until interrupted --------------
        CountDownLatch stop = new CountDownLatch(1);
        Thread hook = new Thread(() -> shutdown(session, server, stop), "plantfx-shutdown");
        Runtime.getRuntime().addShutdownHook(hook);
        // with --exit-with-stdin, the end of stdin stops as SIGTERM does
        if (exitWithStdin) {
            Thread watchdog = new Thread(() -> {
                awaitEnd(main.in);
                shutdown(session, server, stop);
            }, "plantfx-stdin-watchdog");
            // The thread is a daemon, so a stdin that never ends does not keep the JVM alive after
            // call returns.
            watchdog.setDaemon(true);
            watchdog.start();
        }
        try {
            // the URL first; everything else follows
            main.out.println("ui " + url);
            main.out.flush();
            // getByName may resolve a host name, and any address that is not loopback triggers the
            // warning.
            if (bind != null && !InetAddress.getByName(bind).isLoopbackAddress()) {
                Log.log("de.zentevex.plantfx", System.Logger.Level.WARNING,
                        "UI reachable from the network on " + host + ":" + server.port()
                        + ", protected only by its token", null);
            }
            if (open) {
                browse(url);
            }
            if (start) {
                try {
                    // A failure to start is only logged; the UI keeps serving and call still waits
                    // on the latch.
                    session.start(name, null);
                } catch (InvalidEnvironment | IllegalStateException | UncheckedIOException e) {
                    Log.log("de.zentevex.plantfx", System.Logger.Level.ERROR, "cannot start " + name, e);
                }
            }
            stop.await();
            return 0;
        } catch (InterruptedException e) {
            return 0;
        } finally {
            // This is reached on every exit, including after shutdown has already run, and stop
            // and close are called again in the same order.
            session.stop();
            server.close();
            try {
                // This throws IllegalStateException when the JVM is already shutting down, as
                // happens when the hook released the latch.
                Runtime.getRuntime().removeShutdownHook(hook);
            } catch (IllegalStateException ignored) {
                // already in shutdown
            }
        }
    }

    /** Stop the running simulation cleanly, free the port, release the main thread. */
    static void shutdown(Session session, UiServer server, CountDownLatch stop) {
        try {
            // The session is stopped before the server closes, and the finally releases the latch
            // even when either call throws.
            session.stop();
            server.close();
        } finally {
            stop.countDown();
            // A library user keeps his JVM; standalone, we stop regardless of
            // what the close could not drain.
            if (Main.standalone) {
                // halt ends the JVM at once, without running other hooks or finishing call's
                // finally block.
                Runtime.getRuntime().halt(0);
            }
        }
    }

    /**
     * Reads stdin until its end; the bytes read are ignored.
     */
    private static void awaitEnd(InputStream in) {
        byte[] buffer = new byte[256];
        try {
            // read blocks until data arrives, the stream ends (-1) or an error occurs. Data is
            // discarded, so only the end or an IOException lets this return.
            while (in.read(buffer) >= 0) {
                // only the end condition matters
            }
        } catch (IOException e) {
            // a closed or broken stdin ends, too
        }
    }

    /**
     * Opens the UI in the default browser. Any failure only tells that nothing
     * was opened — the caller still has the URL on stdout.
     */
    private void browse(String url) {
        try {
            // Where the platform lacks a desktop or the browse action, control falls through to
            // the message below instead of calling browse.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return;
            }
        } catch (Exception | LinkageError e) {
            // no AWT here (headless JVM) or no working desktop: tell the user below
        }
        // This is reached whenever browse was not called or threw.
        main.err.println("cannot open a browser here; open the URL printed above");
        main.err.flush();
    }
}
