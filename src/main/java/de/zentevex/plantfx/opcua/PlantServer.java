/*
 * Runs an embedded OPC UA server on Eclipse Milo that publishes the plant's tags and the imported
 * node trees. start calls launch, which loads or creates a persisted certificate, builds the
 * certificate group, endpoints and identity validator, starts one namespace for the plant and one
 * per imported namespace URI, and then blocks until the port is bound. The live instance sits in
 * the volatile running field as one Running record, which restart and close replace or clear as a
 * whole. The single OpcUaSink outlives instances and is rebound to each new plant namespace.
 * Readers copy running to a local first because it can turn null at any time.
 */
package de.zentevex.plantfx.opcua;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.plant.Tag;
import de.zentevex.plantfx.sparkplug.MetricSampler;
import de.zentevex.plantfx.ui.Workspace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.lang.System.Logger.Level;
import java.lang.System.Logger;

import org.eclipse.milo.opcua.sdk.server.EndpointConfig;
import org.eclipse.milo.opcua.sdk.server.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.Session;
import org.eclipse.milo.opcua.sdk.server.identity.AnonymousIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.identity.CompositeValidator;
import org.eclipse.milo.opcua.sdk.server.identity.IdentityValidator;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.subscriptions.Subscription;
import org.eclipse.milo.opcua.sdk.server.util.HostnameUtil;
import org.eclipse.milo.opcua.stack.core.security.DefaultApplicationGroup;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.DefaultServerCertificateValidator;
import org.eclipse.milo.opcua.stack.core.security.FileBasedCertificateQuarantine;
import org.eclipse.milo.opcua.stack.core.security.FileBasedTrustListManager;
import org.eclipse.milo.opcua.stack.core.security.KeyStoreCertificateStore;
import org.eclipse.milo.opcua.stack.core.security.RsaSha256CertificateFactory;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.structured.BuildInfo;
import org.eclipse.milo.opcua.stack.core.types.structured.UserTokenPolicy;
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.eclipse.milo.opcua.stack.transport.server.tcp.OpcTcpServerTransport;
import org.eclipse.milo.opcua.stack.transport.server.tcp.OpcTcpServerTransportConfig;

/**
 * The embedded OPC UA server: one namespace ({@code urn:zentevex:plantfx:<plant>}) built from
 * the plant's {@link Tag}s, plus one namespace per namespace URI of the imported node trees.
 * Security is configured through {@code opcua.security} ({@code none}, {@code basic256sha256}),
 * anonymous access and {@code opcua.users} for username/password login.
 */
public final class PlantServer implements AutoCloseable {

    private static final Logger LOG = System.getLogger(PlantServer.class.getName());

    /** The key-store alias of the server's certificate and key. */
    private static final String ALIAS = "plantfx";

    /** The password of the server's key stores. */
    private static final char[] STORE_PASSWORD = "plantfx".toCharArray();

    /**
     * Used both as the server's product URI and as the product URI inside its build info.
     */
    private static final String PRODUCT_URI = "urn:zentevex:plantfx";

    private final Environment.OpcUa settings;
    private final String name;
    private final String company;
    private final List<Tag> tags;
    private final Path pki;
    private final Supplier<Instant> simNow;
    private final OpcUaSink sink;
    /**
     * Null while a restart is in progress and after close, so every reader copies it to a local
     * before use.
     */
    private volatile Running running;
    private volatile boolean closed;
    /**
     * Guarded by this object's monitor; a finished thread counts as not restarting.
     */
    private Thread restarting;

    private PlantServer(Environment.OpcUa settings, String name, String company, List<Tag> tags, Path pki,
            Running running, MetricSampler sampler, Supplier<Instant> simNow) {
        this.settings = settings;
        this.name = name;
        this.company = company;
        // Restarts relaunch from these same tags, so later changes to the caller's list never
        // reach a relaunched namespace.
        this.tags = List.copyOf(tags);
        this.pki = pki;
        this.simNow = simNow;
        this.running = running;
        // Created once with the first namespace; restart rebinds it instead of replacing it, so
        // callers may keep the reference across restarts.
        this.sink = new OpcUaSink(running.namespace(), sampler);
    }

    /** The plant tags behind the namespace. */
    public List<Tag> tags() {
        return tags;
    }

    /** The number of variables imported from other servers' namespaces (0 while restarting). */
    public int importedVariables() {
        Running r = running;
        // Sums the sizes of all imported namespaces, for example 12 and 30 variables give 42.
        return r == null ? 0 : r.imported().stream().mapToInt(ImportedNamespace::size).sum();
    }

    /** Whether the endpoint accepts connections — a restart takes it briefly down. */
    public boolean up() {
        return running != null;
    }

    /**
     * Replaces the endpoint with a fresh one on the same port, after the old one has been
     * stopped for {@code down}. The restart runs on a daemon thread and calls {@code up} once
     * the new endpoint is running. Returns false when already closed or already restarting.
     */
    public synchronized boolean restart(Duration down, Runnable up) {
        // Because && binds tighter than ||, this reads as closed, or a restart thread exists and
        // is still alive.
        if (closed || restarting != null && restarting.isAlive()) {
            return false;
        }
        Running old = running;
        // Cleared before the thread starts, so up() is false and the counters read 0 as soon as
        // this method returns.
        running = null;
        restarting = new Thread(() -> {
            // Runs on the restart thread outside the monitor, so restart itself never waits for
            // the up to 10 s shutdown.
            stop(old);
            try {
                Thread.sleep(down.toMillis());
            } catch (InterruptedException ex) {
                // close interrupts the sleep; returning leaves running null and never calls up.
                return;
            }
            // Holding the monitor keeps close from running between launch and publishing running;
            // if close ran first, closed is already set here and nothing is launched.
            synchronized (this) {
                if (closed) {
                    return;
                }
                try {
                    Running r = launch(settings, name, company, tags, pki, simNow);
                    // The sink is pointed at the new namespace before running is published, so no
                    // reader sees the new instance while the sink still drives the old one.
                    sink.rebind(r.namespace());
                    running = r;
                } catch (RuntimeException ex) {
                    // On failure running stays null, the endpoint stays down and up is not called;
                    // a later restart may try again.
                    LOG.log(Level.WARNING, "OPC UA server: no restart (" + ex.getMessage() + ")");
                    return;
                }
            }
            LOG.log(Level.INFO, "OPC UA server back on " + endpoint());
            // The callback runs on the restart thread, not on the caller's thread.
            up.run();
        }, "plantfx-opcua-restart");
        // Daemon, so a pending restart never keeps the JVM alive.
        restarting.setDaemon(true);
        restarting.start();
        return true;
    }

    /**
     * Drops all connected sessions, so that each client has to reconnect. Returns how many
     * sessions were dropped.
     */
    public int dropSessions() {
        Running r = running;
        if (r == null) {
            return 0;
        }
        int n = 0;
        for (Session session : r.server().getSessionManager().getAllSessions()) {
            // Every session from the snapshot is killed and counted; the count is whatever the
            // session manager listed at that moment.
            r.server().getSessionManager().killSession(session.getSessionId(), true);
            n++;
        }
        return n;
    }

    /** Starts the server on {@code opcua.port} under {@code pki} and builds the namespace for {@code tags}. */
    public static PlantServer start(Environment.OpcUa settings, String name, String company, List<Tag> tags,
            MetricSampler sampler, Path pki) {
        // Without a simulation clock, the imported namespaces see wall-clock time.
        return start(settings, name, company, tags, sampler, pki, Instant::now);
    }

    /**
     * As {@link #start(Environment.OpcUa, String, String, List, MetricSampler, Path)}, with the
     * simulation clock {@code simNow} handed to the imported namespaces.
     */
    public static PlantServer start(Environment.OpcUa settings, String name, String company, List<Tag> tags,
            MetricSampler sampler, Path pki, Supplier<Instant> simNow) {
        // launch throws IllegalStateException on any failure, so no PlantServer exists unless the
        // endpoint is bound.
        Running r = launch(settings, name, company, tags, pki, simNow);
        PlantServer server = new PlantServer(settings, name, company, tags, pki, r, sampler, simNow);
        LOG.log(Level.INFO, "OPC UA server on " + server.endpoint() + " with " + r.namespace().size()
                + " variables" + (r.imported().isEmpty() ? "" : " and " + server.importedVariables() + " imported"));
        return server;
    }

    /** A live server instance: the endpoint, the own namespace and the imported ones. */
    private record Running(OpcUaServer server, PlantNamespace namespace, List<ImportedNamespace> imported) {}

    /** The imported nodes grouped by the namespace URI of their node ids; unparsable ids are skipped. */
    static Map<String, List<ImportedSpace.Node>> byNamespace(List<Environment.OpcUa.Import> imports) {
        // Insertion order keeps the URIs in the order they first appear, so imported namespaces
        // start in that order.
        Map<String, List<ImportedSpace.Node>> out = new LinkedHashMap<>();
        for (Environment.OpcUa.Import i : imports) {
            for (ImportedSpace.Node n : i.space().nodes()) {
                String uri;
                try {
                    // Only ids carrying a namespace URI yield a key, for example "nsu=urn:a;s=X"
                    // maps to "urn:a"; nodes with the same URI from different imports merge into
                    // one list.
                    uri = ExpandedNodeId.parse(n.nodeId()).getNamespaceUri();
                } catch (RuntimeException ex) {
                    uri = null;
                }
                if (uri != null) {
                    out.computeIfAbsent(uri, k -> new ArrayList<>()).add(n);
                }
            }
        }
        return out;
    }

    /** Brings one server instance up (including the blocking bind). {@code simNow} goes to the imported namespaces. */
    private static Running launch(Environment.OpcUa settings, String name, String company, List<Tag> tags,
            Path pki, Supplier<Instant> simNow) {
        try {
            // Succeeds without change when the directory already exists.
            Files.createDirectories(pki);
            Identity id = identity(pki);
            // The application URI is read from the certificate's SAN, so config and certificate
            // always agree, and it stays stable because the identity file is reused.
            String applicationUri = CertificateUtil.getSanUri(id.certificate()).orElseThrow(() ->
                    new IllegalStateException("the OPC UA certificate in " + pki + " has no application URI"));

            // Trust list, quarantine and key store of the server — all below pki.
            FileBasedTrustListManager trust = FileBasedTrustListManager.createAndInitialize(pki);
            // Rejected client certificates are kept below pki/rejected/certs.
            FileBasedCertificateQuarantine quarantine =
                    FileBasedCertificateQuarantine.create(pki.resolve("rejected").resolve("certs"));
            // This store is separate from the identity file plantfx-server.pfx; both use the same
            // password.
            KeyStoreCertificateStore store = KeyStoreCertificateStore.createAndInitialize(
                    new KeyStoreCertificateStore.Settings(pki.resolve("server-store.pfx"),
                            () -> STORE_PASSWORD,
                            alias -> STORE_PASSWORD));
            // The factory hands back the persisted key pair and certificate instead of generating
            // new ones, so the group's store is filled from the identity file and the server keeps
            // one certificate.
            DefaultApplicationGroup group = DefaultApplicationGroup.createAndInitialize(trust, store,
                    new RsaSha256CertificateFactory() {
                @Override
                protected KeyPair createRsaSha256KeyPair() {
                    return id.keyPair();
                }

                @Override
                protected X509Certificate[] createRsaSha256CertificateChain(KeyPair keyPair) {
                    return new X509Certificate[]{id.certificate()};
                }
            }, new DefaultServerCertificateValidator(trust, quarantine));

            OpcUaServerConfig config = OpcUaServerConfig.builder()
                    .setApplicationUri(applicationUri)
                    .setApplicationName(LocalizedText.english("Plant.fx"))
                    .setProductUri(PRODUCT_URI)
                    .setBuildInfo(new BuildInfo(
                            PRODUCT_URI, "zentevex", "Plant.fx", OpcUaServer.SDK_VERSION,
                            "", DateTime.now()))
                    .setEndpoints(endpoints(settings, id.certificate()))
                    .setCertificateManager(new DefaultCertificateManager(quarantine, group))
                    .setIdentityValidator(validator(settings))
                    .build();

            // The factory ignores the requested profile and always builds a TCP transport,
            // matching the TCP-only endpoints.
            OpcUaServer server = new OpcUaServer(config,
                    profile -> new OpcTcpServerTransport(OpcTcpServerTransportConfig.newBuilder().build()));
            // Own plant namespace plus one namespace per imported namespace URI.
            PlantNamespace ns = new PlantNamespace(server, "urn:zentevex:plantfx:" + name, company, tags);
            // Namespaces start before the server, so their nodes exist before the first client can
            // connect.
            ns.startup();
            List<ImportedNamespace> imported = new ArrayList<>();
            // One ImportedNamespace per distinct namespace URI, each sharing the same simulation
            // clock.
            for (Map.Entry<String, List<ImportedSpace.Node>> e : byNamespace(settings.imports()).entrySet()) {
                ImportedNamespace in = new ImportedNamespace(server, e.getKey(), e.getValue(), simNow);
                in.startup();
                imported.add(in);
            }
            try {
                // Blocks until the endpoints are bound, at most 30 s.
                server.startup().get(30, TimeUnit.SECONDS);
            } catch (ExecutionException | TimeoutException | InterruptedException e) {
                // On a failed, timed-out or interrupted startup everything started above is shut
                // down, imported namespaces first, then the plant namespace, then the server.
                imported.forEach(ManagedNamespaceWithLifecycle::shutdown);
                ns.shutdown();
                server.shutdown();
                if (!(e instanceof ExecutionException)) {
                    throw e;
                }
                Throwable cause = rootCause(e);
                // String.valueOf turns a null message into "null", so the check itself cannot
                // throw; both a bind error and a no-endpoints message are reported as a busy port.
                if (cause instanceof BindException || String.valueOf(cause.getMessage()).contains("No endpoints bound")) {
                    throw new IllegalStateException("the OPC UA port " + settings.port() + " is in use (opcua.port)");
                }
                throw new IllegalStateException("the OPC UA server did not start: " + rootCause(e).getMessage(), e);
            }
            // Stored as an immutable list because Running is shared with readers on other threads.
            return new Running(server, ns, List.copyOf(imported));
        } catch (IllegalStateException e) {
            // Rethrown as is, so the messages built above are not wrapped again by the general
            // catch below.
            throw e;
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting the exception, so the caller can
            // still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("the OPC UA server did not start: interrupted", e);
        } catch (TimeoutException e) {
            throw new IllegalStateException("the OPC UA server did not start within 30 s", e);
        } catch (Exception e) {
            // Covers checked failures such as I/O and key-store errors from identity and the
            // certificate setup.
            throw new IllegalStateException("the OPC UA server did not start: " + e.getMessage(), e);
        }
    }

    /** The directory of the server certificate, overridable via the {@code plantfx.opcua.pki} property. */
    public static Path defaultPki() {
        String given = System.getProperty("plantfx.opcua.pki");
        // A blank property value is treated like no value.
        if (given != null && !given.isBlank()) {
            return Path.of(given).toAbsolutePath();
        }
        // Without the property, the directory sits next to the workspace default directory, as
        // opcua/pki under its parent.
        return Workspace.defaultDir().getParent().resolve("opcua").resolve("pki");
    }

    /** The sink that drives this server's variables. */
    public OpcUaSink sink() {
        return sink;
    }

    /** The endpoint URI a client connects to. */
    public String endpoint() {
        // Built from settings only, so it is valid even while the endpoint is down.
        return "opc.tcp://" + HostnameUtil.getHostname() + ":" + settings.port();
    }

    /** The configured port. */
    public int port() {
        return settings.port();
    }

    /** The number of own plant variables in the namespace. */
    public int variables() {
        Running r = running;
        return r == null ? 0 : r.namespace().size();
    }

    /** The number of currently connected sessions. */
    public int sessions() {
        Running r = running;
        // The session manager's count is narrowed to an int.
        return r == null ? 0 : r.server().getSessionManager().getCurrentSessionCount().intValue();
    }

    /** The number of active monitored items across all subscriptions. */
    public int monitoredItems() {
        Running r = running;
        if (r == null) {
            return 0;
        }
        int n = 0;
        // Counts monitored items over every subscription the server holds, across all sessions.
        for (Subscription s : r.server().getSubscriptions().values()) {
            n += s.getMonitoredItems().size();
        }
        return n;
    }

    @Override
    public void close() {
        Thread t;
        synchronized (this) {
            // Set under the monitor, so a restart thread that takes the monitor afterwards sees it
            // and launches nothing.
            closed = true;
            t = restarting;
        }
        if (t != null) {
            // Interrupting wakes a restart thread from its sleep; it is done outside the monitor,
            // which that thread may need.
            t.interrupt();
        }
        // The sink is closed before the server goes down.
        sink.close();
        synchronized (this) {
            // Under the monitor, so a restart that is launching finishes first and its new
            // instance is the one stopped here.
            stop(running);
            running = null;
        }
    }

    /** Tears down one server instance, waiting at most 10 s for the server shutdown. */
    private static void stop(Running r) {
        // Null when a restart already took the instance or close already ran.
        if (r == null) {
            return;
        }
        try {
            // Namespaces go down before the server; errors are only logged, so close and restart
            // always continue.
            r.imported().forEach(ManagedNamespaceWithLifecycle::shutdown);
            r.namespace().shutdown();
            r.server().shutdown().get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the flag; the server shutdown is then no longer awaited.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException | RuntimeException e) {
            LOG.log(Level.WARNING, "OPC UA server: shutdown incomplete (" + e.getMessage() + ")");
        }
    }

    /** Digs through the wrapping exceptions to the innermost cause. */
    private static Throwable rootCause(Throwable t) {
        // Walks to the innermost cause, for example ExecutionException, then its cause, then
        // BindException, returns the BindException.
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t;
    }

    private static IdentityValidator validator(Environment.OpcUa settings) {
        // A username login succeeds only when some configured user matches both name and password
        // exactly; with no users configured, every username login fails.
        UsernameIdentityValidator users = new UsernameIdentityValidator(challenge ->
                settings.users().stream().anyMatch(u ->
                        u.name().equals(challenge.getUsername()) && u.password().equals(challenge.getPassword())));
        // With anonymous access on, the composite accepts either an anonymous or a valid username
        // identity.
        return settings.anonymous()
                ? new CompositeValidator(AnonymousIdentityValidator.INSTANCE, users)
                : users;
    }

    /**
     * The endpoints: {@code None/None} when {@code opcua.security} contains {@code none},
     * otherwise {@code None/None} only under {@code /discovery}; additionally
     * {@code Basic256Sha256/SignAndEncrypt} when {@code opcua.security} asks for it. Each under
     * every hostname variant of this machine.
     */
    private static Set<EndpointConfig> endpoints(Environment.OpcUa settings, X509Certificate certificate) {
        // Both sets are ordered and drop duplicates, so a hostname equal to "localhost" yields one
        // set of endpoints.
        Set<EndpointConfig> all = new LinkedHashSet<>();
        Set<String> hostnames = new LinkedHashSet<>();
        hostnames.add(HostnameUtil.getHostname());
        hostnames.add("localhost");
        // Adds the names and addresses the library resolves for the wildcard address.
        hostnames.addAll(HostnameUtil.getHostnames("0.0.0.0", true, false));

        // When anonymous access is off and no users are configured, the endpoints carry no token
        // policy at all.
        List<UserTokenPolicy> tokens = new ArrayList<>();
        if (settings.anonymous()) {
            tokens.add(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS);
        }
        if (!settings.users().isEmpty()) {
            tokens.add(OpcUaServerConfig.USER_TOKEN_POLICY_USERNAME);
        }

        for (String host : hostnames) {
            // Every variant starts from a copy of this base, so a path or policy set for one
            // endpoint never leaks into another.
            EndpointConfig.Builder base = EndpointConfig.newBuilder()
                    .setTransportProfile(TransportProfile.TCP_UASC_UABINARY)
                    .setBindAddress("0.0.0.0")
                    .setBindPort(settings.port())
                    .setHostname(host)
                    .setPath("")
                    .setCertificate(certificate)
                    .addTokenPolicies(tokens.toArray(UserTokenPolicy[]::new));
            // For example, with security holding only basic256sha256 and hostnames h and
            // localhost, each host gets a /discovery None endpoint and a Basic256Sha256 endpoint,
            // four in all.
            if (settings.security().contains("none")) {
                all.add(base.copy()
                        .setSecurityPolicy(SecurityPolicy.None)
                        .setSecurityMode(MessageSecurityMode.None)
                        .build());
            } else {
                // Without the none policy, an unsecured endpoint is still offered for discovery
                all.add(base.copy()
                        .setPath("/discovery")
                        .setSecurityPolicy(SecurityPolicy.None)
                        .setSecurityMode(MessageSecurityMode.None)
                        .build());
            }
            // When security holds neither value, only the unsecured discovery endpoints are
            // offered.
            if (settings.security().contains("basic256sha256")) {
                all.add(base.copy()
                        .setSecurityPolicy(SecurityPolicy.Basic256Sha256)
                        .setSecurityMode(MessageSecurityMode.SignAndEncrypt)
                        .build());
            }
        }
        return all;
    }

    record Identity(KeyPair keyPair, X509Certificate certificate) {}

    /**
     * Loads or creates the application identity in {@code pki/plantfx-server.pfx} — a
     * self-signed certificate with the application URI as SAN, reused across restarts.
     */
    static Identity identity(Path pki) throws Exception {
        // Holds the identity key and certificate, apart from the server-store.pfx that the
        // certificate group uses.
        Path file = pki.resolve("plantfx-server.pfx");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // A new identity is created only when the file is absent; an existing file is always
        // reused as it is.
        if (!Files.exists(file)) {
            // Loading from null creates an empty key store to fill.
            ks.load(null, STORE_PASSWORD);
            java.security.KeyPair pair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
            String host = HostnameUtil.getHostname();
            SelfSignedCertificateBuilder b = new SelfSignedCertificateBuilder(pair)
                    .setCommonName("Plant.fx OPC UA Server")
                    .setOrganization("zentevex")
                    .setApplicationUri("urn:zentevex:plantfx:" + host + ":" + UUID.randomUUID())
                    .addDnsName("localhost")
                    .addIpAddress("127.0.0.1");
            Set<String> names = new LinkedHashSet<>();
            names.add(host);
            names.addAll(HostnameUtil.getHostnames("0.0.0.0", false));
            for (String n : names) {
                // Names that look like dotted IPv4 addresses go in as IP entries, the rest as DNS
                // names; "localhost" is skipped because it was already added.
                if (n.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
                    b.addIpAddress(n);
                } else if (!n.equals("localhost")) {
                    b.addDnsName(n);
                }
            }
            X509Certificate cert = b.build();
            // A single-certificate chain under ALIAS, protected by the same password as the store.
            ks.setKeyEntry(ALIAS, pair.getPrivate(), STORE_PASSWORD, new X509Certificate[]{cert});
            try (OutputStream out = Files.newOutputStream(file)) {
                ks.store(out, STORE_PASSWORD);
            }
        } else {
            try (InputStream in = Files.newInputStream(file)) {
                ks.load(in, STORE_PASSWORD);
            }
        }
        // Both branches read back through the key store, so a new and a loaded identity pass the
        // same checks.
        X509Certificate cert = (X509Certificate) ks.getCertificate(ALIAS);
        PrivateKey key = (PrivateKey) ks.getKey(ALIAS, STORE_PASSWORD);
        if (cert == null || key == null) {
            // Thrown as IOException, which launch turns into IllegalStateException with its
            // message.
            throw new IOException(file + " holds no Plant.fx server key");
        }
        // The public key comes from the certificate and is paired with the stored private key.
        return new Identity(new java.security.KeyPair(cert.getPublicKey(), key), cert);
    }
}
