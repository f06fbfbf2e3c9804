/*
 * Checks that ParcelColor.parse takes six-digit RGB or eight-digit RGBA hex, with surrounding
 * spaces, a leading '#' and lower case allowed, that toHex round-trips it, and that anything else,
 * null included, throws IllegalArgumentException.
 */
package dev.weldevel.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ParcelColorTest {
    @Test
    void parsesRgbAndRgbaHexAndRefusesAnythingElse() {
        assertEquals(new ParcelColor(0xFF8000, null), ParcelColor.parse(" #ff8000 "));
        ParcelColor translucent = ParcelColor.parse("FF800080");
        assertEquals("FF800080", translucent.toHex());
        // Alpha 0x80 is 128, so opacity is 128 / 255 and the 0.3 fallback applies only without
        // alpha.
        assertEquals(128 / 255.0F, translucent.opacityOr(0.3F));
        assertEquals(0.3F, ParcelColor.parse("FF8000").opacityOr(0.3F));
        for (String bad : new String[] {"12345", "GGGGGG", "-00001", "#FF80001", "", null}) {
            assertThrows(IllegalArgumentException.class, () -> ParcelColor.parse(bad), bad);
        }
    }
}
