/*
 * One mistake found in an environment: where it is and what is wrong. The path is the dotted
 * place in the file (sites[0].areas[1].machines), empty for the file as a whole.
 */
package de.zentevex.plantfx.env;

/** One problem of an environment, printed as {@code path: message}. */
public record Problem(String path, String message) {

    @Override
    public String toString() {
        return path + ": " + message;
    }
}
