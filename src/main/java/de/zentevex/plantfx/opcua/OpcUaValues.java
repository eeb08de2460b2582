/*
 * Maps Sparkplug metric data types onto OPC UA data types and converts metric values into Variants
 * of the matching Java type. dataType chooses a node's declared type and variant builds values of
 * that same type, so the two switches have to agree.
 */
package de.zentevex.plantfx.opcua;

import java.nio.charset.StandardCharsets;

import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.tahu.protobuf.SparkplugBProto;

/** Shared value mapping between the plant's metric signals and OPC UA's typed values. */
final class OpcUaValues {

    private OpcUaValues() {
    }

    /** The OPC UA data type a Sparkplug metric type maps to; types without a mapping of their own become String. */
    static NodeId dataType(SparkplugBProto.DataType type) {
        return switch (type) {
            case Int32 -> NodeIds.Int32;
            case Int64 -> NodeIds.Int64;
            case Float -> NodeIds.Float;
            case Double -> NodeIds.Double;
            case Boolean -> NodeIds.Boolean;
            case Bytes, File -> NodeIds.ByteString;
            default -> NodeIds.String; // everything else as text
        };
    }

    /** The value as a Variant of the type's OPC UA counterpart; null gives the null Variant. */
    static Variant variant(SparkplugBProto.DataType type, Object value) {
        if (value == null) return Variant.NULL_VALUE;
        return switch (type) {
            // Numeric types require a Number and narrow it, so 3.7 as Int32 becomes 3; a value
            // that is not a Number throws ClassCastException.
            case Int32 -> new Variant(((Number) value).intValue());
            case Int64 -> new Variant(((Number) value).longValue());
            case Float -> new Variant(((Number) value).floatValue());
            case Double -> new Variant(((Number) value).doubleValue());
            // Booleans also accept text: "true" becomes true and any other text becomes false.
            case Boolean -> new Variant(value instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(value)));
            case Bytes, File -> new Variant(ByteString.of(
                value instanceof byte[] b ? b : String.valueOf(value).getBytes(StandardCharsets.UTF_8)));
            // All other types carry the value's string form, matching the String data type chosen
            // in dataType.
            default -> new Variant(String.valueOf(value));
        };
    }
}
