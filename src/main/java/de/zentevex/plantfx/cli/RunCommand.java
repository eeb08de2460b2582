/*
 * Runs an environment as a simulation until the process is told to stop. call loads the file,
 * optionally overrides site base loads through withLoad, writes the topic model, and starts the
 * Simulation. It then blocks on a one-count latch that only shutdown releases, and an optional
 * HTTP health endpoint reads counters from the same Simulation. Exit codes are 2 for an unusable
 * file or --load value, 1 when the broker is not reached within --connect-timeout, and 0
 * otherwise. Both the finally block and the shutdown hook call close on the simulation.
 */
package de.zentevex.plantfx.cli;

import com.sun.net.httpserver.HttpServer;

import de.zentevex.plantfx.Log;
import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.model.UnsModelWriter;
import de.zentevex.plantfx.run.Shutdowns;
import de.zentevex.plantfx.run.Simulation;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import picocli.CommandLine;

/** The {@code plantfx run} command: run the simulation until interrupted. */
@CommandLine.Command(name = "run", description = "Runs the simulation until interrupted (Ctrl-C closes it cleanly).")
final class RunCommand implements Callable<Integer> {

    @CommandLine.ParentCommand
    Main main;

    @CommandLine.Parameters(index = "0", paramLabel = "FILE", description = "the environment file, - for stdin")
    String file;

    @CommandLine.Option(names = "--connect-timeout", paramLabel = "DURATION",
            converter = DurationConverter.class,
            description = "exit 1 if the broker is not reached within this time, e.g. 30s or 5m"
                    + " (default: wait forever)")
    Duration connectTimeout;

    @CommandLine.Option(names = "--load", paramLabel = "SITE=FACTOR[,...]",
            description = "the base load factor of sites at the start, e.g. dortmund=10,leipzig=0.5"
                    + " (0 to 1000; their profiles still apply)")
    String load;

    @CommandLine.Option(names = "--health-port", paramLabel = "PORT",
            description = "serve GET /health on all interfaces on this port (default: off)")
    Integer healthPort;

    @Override
    public Integer call() throws Exception {
        // main.load signals a failed load by returning null, and the command then ends with 2
        // before anything is started.
        Environment env = main.load(file);
        if (env == null) {
            return 2;
        }
        if (load != null) {
            try {
                // withLoad returns a new environment, and env is reassigned so that everything
                // below, the model file included, sees the overridden loads.
                env = withLoad(env, load);
            } catch (IllegalArgumentException e) {
                Log.log("de.zentevex.plantfx", System.Logger.Level.ERROR, "--load: " + e.getMessage(), null);
                return 2;
            }
        }
        // the topic tree is written before any device publishes
        Path model = env.output() == null ? null : env.output().unsModel();
        // With no output section or no model path configured, no model file is written.
        if (model != null) {
            UnsModelWriter.writeFile(env, model);
        }
        // Only shutdown counts this latch down, and the await below is what keeps call from
        // returning.
        CountDownLatch stop = new CountDownLatch(1);
        Simulation sim = Simulation.start(env);
        Thread hook = new Thread(() -> shutdown(sim, stop), "plantfx-shutdown");
        // The hook is registered only once sim exists, because it closes sim. It is removed again
        // in finally when call ends by itself.
        Runtime.getRuntime().addShutdownHook(hook);
        HttpServer health = null;
        try {
            if (healthPort != null) {
                // The health server is started before the wait for the broker, so it can be polled
                // while still unconnected.
                health = startHealth(sim, healthPort);
            }
            // This returns false only when --connect-timeout was given and ran out. Without that
            // option it blocks until connected.
            if (!awaitConnected(sim)) {
                Log.log("de.zentevex.plantfx", System.Logger.Level.ERROR, "no connection to the broker"
                        + " within " + format(connectTimeout), null);
                return 1;
            }
            // This blocks until shutdown counts the latch down. An interrupt of the main thread
            // also ends the wait and is treated as a normal exit.
            stop.await();
            return 0;
        } catch (InterruptedException e) {
            return 0;
        } finally {
            if (health != null) {
                health.stop(0);
            }
            // The simulation is closed on every return path, the timeout and the interrupt
            // included. The health server is stopped first, with no grace period for open
            // exchanges.
            sim.close();
            try {
                // This throws IllegalStateException once the JVM is already shutting down, which
                // is the case when the hook itself released the latch.
                Runtime.getRuntime().removeShutdownHook(hook);
            } catch (IllegalStateException ignored) {
                // already in shutdown
            }
        }
    }

    /** {@code dortmund=10,leipzig=0.5} -> a copy of {@code env} with these base load factors for the named sites. */
    static Environment withLoad(Environment env, String spec) {
        // Each comma-separated part is applied to the result of the previous one, so a site named
        // twice ends with the later factor. For example, "a=2, b=0.5" is trimmed into "a=2" and
        // "b=0.5", and two sites are set. An empty spec yields one empty part and fails the
        // site=factor check.
        for (String part : spec.split(",")) {
            // The limit of 2 leaves any further '=' inside the value, where parseDouble then
            // rejects it.
            String[] kv = part.trim().split("=", 2);
            if (kv.length != 2 || kv[0].isBlank()) {
                throw new IllegalArgumentException("expected site=factor, got '" + part.trim() + "'");
            }
            double f;
            try {
                f = Double.parseDouble(kv[1].trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not a factor: '" + kv[1].trim() + "'");
            }
            // !(f >= lo && f <= hi) rejects NaN as well as out-of-range
            if (!(f >= 0) || !(f <= 1000)) {
                throw new IllegalArgumentException("the factor of " + kv[0].trim() + " must be from 0 to 1000");
            }
            int index = -1;
            // There is no break, so with duplicate site names the last match is the one changed.
            for (int i = 0; i < env.sites().size(); i++) {
                if (env.sites().get(i).name().equals(kv[0].trim())) {
                    index = i;
                }
            }
            if (index < 0) {
                throw new IllegalArgumentException("no site " + kv[0].trim() + " in the environment");
            }
            // The new load starts from what loadOr gives for the environment's load, and only its
            // factor is replaced.
            env = env.withSiteLoad(index, env.sites().get(index).loadOr(env.load()).withFactor(f));
        }
        return env;
    }

    /** The shutdown budget. */
    static final Duration CLOSE_LIMIT = Duration.ofSeconds(15);

    /** Close within the timeout and release the main thread — even on failure. */
    static void shutdown(Simulation sim, CountDownLatch stop) {
        try {
            // closeWithin bounds the wait to CLOSE_LIMIT. If it throws, the finally still releases
            // the latch, so call never stays blocked.
            Shutdowns.closeWithin(sim, CLOSE_LIMIT);
        } finally {
            stop.countDown();
            // A library user keeps his JVM; standalone, we stop regardless of
            // what the close could not drain.
            if (Main.standalone) {
                // halt ends the JVM at once without running other hooks or waiting for call's
                // finally, which is why the latch is released before it.
                Runtime.getRuntime().halt(0);
            }
        }
    }

    private boolean awaitConnected(Simulation sim) throws InterruptedException {
        if (connectTimeout != null) {
            return sim.awaitConnected(connectTimeout);
        }
        // Without a timeout, the wait is split into one-second calls that repeat until one of them
        // returns true. The loop body is empty.
        do {
            // wait in one-second installments until connected
        } while (!sim.awaitConnected(Duration.ofSeconds(1)));
        return true;
    }

    private static HttpServer startHealth(Simulation sim, int port) throws IOException {
        // An InetSocketAddress given only a port listens on all interfaces, and a backlog of 0
        // leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/health", ex -> {
            // The body is built for every request from the simulation's counters at that moment,
            // e.g. {"status":"running","connected":true,"published":12,...}.
            byte[] body = ("{\"status\":\"running\""
                    + ",\"connected\":" + sim.connected()
                    + ",\"published\":" + sim.published()
                    + ",\"dropped\":" + sim.dropped()
                    + ",\"retried\":" + sim.retried()
                    + ",\"skipped\":" + sim.skipped() + "}")
                    .getBytes(StandardCharsets.UTF_8);
            boolean get = ex.getRequestMethod().equals("GET");
            ex.getResponseHeaders().add("Content-Type", "application/json");
            // Any other method gets 405, and a length of -1 tells HttpServer that there is no
            // body, so nothing is written.
            ex.sendResponseHeaders(get ? 200 : 405, get ? body.length : -1);
            if (get) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
            // Closing the exchange ends it, also in the 405 case, where no output stream was
            // opened.
            ex.close();
        });
        server.start();
        Log.event("health", Map.of("port", port));
        return server;
    }

    private static String format(Duration d) {
        // A sub-second remainder prints the whole value in milliseconds, e.g. 1500ms. Otherwise
        // the largest whole unit is chosen: 7200s gives 2h, 300s gives 5m, and 90s stays 90s. Zero
        // comes out as 0h.
        if (d.toMillis() % 1000 != 0) {
            return d.toMillis() + "ms";
        }
        long s = d.toSeconds();
        return s % 3600 == 0 ? (s / 3600) + "h" : s % 60 == 0 ? (s / 60) + "m" : s + "s";
    }

    /** Short durations: a number of up to nine digits followed by {@code ms}, {@code s}, {@code m}, {@code h} or {@code d}. */
    static final class DurationConverter implements CommandLine.ITypeConverter<Duration> {
        /**
         * The limit of nine digits keeps parseLong and the Duration factories in range. Whitespace
         * between number and unit is allowed, so "30 s" matches.
         */
        private static final Pattern P = Pattern.compile("(\\d{1,9})\\s*(ms|s|m|h|d)");

        @Override
        public Duration convert(String value) {
            // matches requires the whole stripped string to fit the pattern, so "30sec" and "-5m"
            // are rejected.
            Matcher m = P.matcher(value.strip());
            if (!m.matches()) {
                throw new CommandLine.TypeConversionException("expected a duration like 30s, 5m or 1h, got " + value);
            }
            long n = Long.parseLong(m.group(1));
            return switch (m.group(2)) {
                case "ms" -> Duration.ofMillis(n);
                case "s" -> Duration.ofSeconds(n);
                case "m" -> Duration.ofMinutes(n);
                case "h" -> Duration.ofHours(n);
                // Only d can reach this branch, because the pattern admits no other unit.
                default -> Duration.ofDays(n);
            };
        }
    }
}
