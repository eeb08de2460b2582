package de.zentevex.plantfx.guided;

import java.util.List;

/**
 * One question as shown on screen: everything a UI needs to render it.
 */
public record Asked(String id, Kind kind, String label, String help,
        List<Option> options, Object value, boolean isDefault,
        Number min, Number max) {
}
