/*
 * The JSON text of the UI, in both directions, over Jackson: parse turns a text into plain Java
 * values (objects to maps, arrays to lists, numbers, strings, booleans, null) and write turns such
 * values back into text. A text that is not JSON is an IllegalArgumentException, which the API
 * answers with 400 and the workspace marker reads as no marker.
 */
package de.zentevex.plantfx.ui;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads and writes the JSON of the REST API, the live stream and the workspace marker: a
 * {@link java.util.Map} per object (keys in their order), a {@link java.util.List} per array.
 */
final class Json {

  /** One text is one value: anything after it is rejected. */
  private static final ObjectMapper JSON = new ObjectMapper()
      .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

  private Json() {
  }

  /**
   * The value of a JSON text.
   *
   * @throws IllegalArgumentException when the text is not one JSON value
   */
  static Object parse(String text) {
    try {
      return JSON.readValue(text, Object.class);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("invalid JSON: " + e.getOriginalMessage());
    }
  }

  /** The JSON text of plain values: maps, lists, strings, numbers, booleans and null. */
  static String write(Object value) {
    try {
      return JSON.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("cannot write JSON: " + e.getOriginalMessage(), e);
    }
  }
}
