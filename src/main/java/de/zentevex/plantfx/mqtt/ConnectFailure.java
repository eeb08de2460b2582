/*
 * Turns the exception a broker connect ended with into one line of text and an authentication
 * flag. of walks the cause chain: a CONNACK refusal of MQTT 5 or MQTT 3.1.1 is named by its reason
 * code, and the codes for bad credentials or missing authorisation mark the failure as auth; any
 * other failure is described by the innermost message of the chain. withTlsHint appends a hint to
 * such a text when it looks like the usual mix-up of TLS and plain ports.
 */
package de.zentevex.plantfx.mqtt;

import com.hivemq.client.mqtt.mqtt3.exceptions.Mqtt3ConnAckException;
import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAckReturnCode;
import com.hivemq.client.mqtt.mqtt5.exceptions.Mqtt5ConnAckException;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAckReasonCode;

import java.util.Locale;

/**
 * Why a broker connection failed: a short text, and whether the broker refused the login.
 *
 * <p>An authentication failure reads "the broker refused the login: ...", so callers can name
 * the broker by inserting its address after "the broker ".
 *
 * @param message what went wrong, in one line
 * @param auth whether the broker refused the credentials or the authorisation
 */
public record ConnectFailure(String message, boolean auth) {

    /** The failure a connect attempt or a lost session ended with; a null cause is a closed connection. */
    public static ConnectFailure of(Throwable cause) {
        // The CONNACK exception may sit anywhere in the chain, e.g. wrapped in a
        // CompletionException by a future.
        for (Throwable t = cause; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof Mqtt5ConnAckException e) {
                Mqtt5ConnAckReasonCode code = e.getMqttMessage().getReasonCode();
                boolean auth = code == Mqtt5ConnAckReasonCode.BAD_USER_NAME_OR_PASSWORD
                        || code == Mqtt5ConnAckReasonCode.NOT_AUTHORIZED
                        || code == Mqtt5ConnAckReasonCode.BAD_AUTHENTICATION_METHOD;
                return refused(code.name(), auth);
            }
            if (t instanceof Mqtt3ConnAckException e) {
                Mqtt3ConnAckReturnCode code = e.getMqttMessage().getReturnCode();
                boolean auth = code == Mqtt3ConnAckReturnCode.BAD_USER_NAME_OR_PASSWORD
                        || code == Mqtt3ConnAckReturnCode.NOT_AUTHORIZED;
                return refused(code.name(), auth);
            }
        }
        return new ConnectFailure(describe(cause), false);
    }

    /** A CONNACK refusal; the code reads in lower case with spaces, e.g. "not authorized". */
    private static ConnectFailure refused(String code, boolean auth) {
        String reason = code.toLowerCase(Locale.ROOT).replace('_', ' ');
        return new ConnectFailure(auth ? "the broker refused the login: " + reason
                : "the broker refused the connection: " + reason, auth);
    }

    /** The innermost message of the chain, else the innermost class name; "connection closed" for no cause. */
    private static String describe(Throwable cause) {
        if (cause == null) {
            return "connection closed";
        }
        // The client wraps socket errors, so the deepest message is the most specific one, such
        // as "Connection refused: /127.0.0.1:1883".
        String message = null;
        Throwable last = cause;
        for (Throwable t = cause; t != null; t = t.getCause() == t ? null : t.getCause()) {
            last = t;
            if (t.getMessage() != null && !t.getMessage().isBlank()) {
                message = t.getMessage();
            }
        }
        return message != null ? message : last.getClass().getSimpleName();
    }

    /**
     * The failure text with a hint for the usual TLS mix-ups: a TLS url whose handshake or
     * certificate check failed or whose connection was reset, as a plain port does, or a plain url
     * whose connection the broker closed at once, as a TLS port does.
     */
    public static String withTlsHint(String message, boolean tls) {
        if (message == null) {
            return null;
        }
        String m = message.toLowerCase(Locale.ROOT);
        // A plain port resets or closes the connection on a TLS handshake.
        if (tls && (m.contains("ssl") || m.contains("tls") || m.contains("handshake")
                || m.contains("certificat") || m.contains("pkix") || m.contains("reset") || m.contains("closed"))) {
            return message + " (check that the port speaks TLS and that caFile holds the CA of the broker's certificate)";
        }
        if (!tls && m.contains("closed")) {
            return message + " (if the port speaks TLS, use an mqtts:// url)";
        }
        return message;
    }
}
