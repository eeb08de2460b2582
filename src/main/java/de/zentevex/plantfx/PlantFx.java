/*
 * The build's version, read from version.properties, which the build fills in.
 */
package de.zentevex.plantfx;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Facts about this build of plantfx. */
public final class PlantFx {

	private PlantFx() {
	}

	/** The version the build wrote, or {@code unknown} when run outside a build. */
	public static String version() {
		Properties p = new Properties();
		try (InputStream in = PlantFx.class.getResourceAsStream("version.properties")) {
			if (in != null) {
				p.load(in);
			}
		} catch (IOException e) {
			// falls through to unknown
		}
		return p.getProperty("version", "unknown");
	}
}
