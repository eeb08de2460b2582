/*
 * Builds the HiveMQ client's SSL configuration of an mqtts:// broker from its PEM files. caFile,
 * when set, replaces the JVM's trust store with the certificates it holds; clientCert and
 * clientKey, when both are set, present a client certificate. The key is read as unencrypted
 * PKCS#8 ("BEGIN PRIVATE KEY") and tried as RSA, EC and EdDSA in turn. Unreadable files end in an
 * IllegalArgumentException that names the setting.
 */
package de.zentevex.plantfx.mqtt;

import com.hivemq.client.mqtt.MqttClientSslConfig;

import de.zentevex.plantfx.env.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/** The TLS settings of a broker connection. */
final class Tls {

    /** The body of a PKCS#8 PEM key. */
    private static final Pattern PKCS8 = Pattern.compile(
            "-----BEGIN PRIVATE KEY-----([A-Za-z0-9+/=\\s]+)-----END PRIVATE KEY-----");

    private Tls() {
    }

    /** The SSL configuration from the broker's caFile, clientCert and clientKey; the JVM defaults where they are unset. */
    static MqttClientSslConfig config(Environment.Broker broker) {
        var b = MqttClientSslConfig.builder();
        if (broker.caFile() != null) {
            b = b.trustManagerFactory(trust(broker.caFile()));
        }
        // A certificate without its key, or a key without its certificate, cannot be presented.
        if (broker.clientCert() != null && broker.clientKey() != null) {
            b = b.keyManagerFactory(keys(broker.clientCert(), broker.clientKey()));
        }
        return b.build();
    }

    private static TrustManagerFactory trust(Path caFile) {
        try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            int i = 0;
            for (Certificate c : certificates(caFile, "caFile")) {
                store.setCertificateEntry("ca" + i++, c);
            }
            TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            f.init(store);
            return f;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalArgumentException("caFile " + caFile + ": " + e.getMessage(), e);
        }
    }

    private static KeyManagerFactory keys(Path certFile, Path keyFile) {
        try {
            Certificate[] chain = certificates(certFile, "clientCert").toArray(Certificate[]::new);
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            // The store only lives in memory, so an empty password protects nothing.
            char[] none = new char[0];
            store.setKeyEntry("client", privateKey(keyFile), none, chain);
            KeyManagerFactory f = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            f.init(store, none);
            return f;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalArgumentException("clientCert " + certFile + " / clientKey " + keyFile + ": "
                    + e.getMessage(), e);
        }
    }

    /** Every certificate of a PEM or DER file; an empty file is an error. */
    private static Collection<? extends Certificate> certificates(Path file, String setting)
            throws IOException, GeneralSecurityException {
        try (InputStream in = Files.newInputStream(file)) {
            Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
            if (certs.isEmpty()) {
                throw new IllegalArgumentException(setting + " " + file + " holds no certificate");
            }
            return certs;
        }
    }

    private static PrivateKey privateKey(Path keyFile) throws IOException, GeneralSecurityException {
        Matcher m = PKCS8.matcher(Files.readString(keyFile, StandardCharsets.US_ASCII));
        if (!m.find()) {
            throw new IllegalArgumentException("clientKey " + keyFile
                    + " is no unencrypted PKCS#8 PEM key (BEGIN PRIVATE KEY); convert it with openssl pkcs8 -topk8 -nocrypt");
        }
        var spec = new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(m.group(1)));
        GeneralSecurityException last = null;
        // The PKCS#8 header names the algorithm, but the JDK asks for it up front: the first
        // factory that accepts the key wins.
        for (String algorithm : new String[] {"RSA", "EC", "EdDSA"}) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(spec);
            } catch (GeneralSecurityException e) {
                last = e;
            }
        }
        throw last;
    }
}
