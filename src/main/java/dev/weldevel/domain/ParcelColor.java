/*
 * A 24-bit RGB color with an optional 8-bit alpha, where a null alpha means the caller's default
 * opacity applies. parse and toHex convert to and from six- or eight-digit hex text, and the
 * constructor checks both ranges.
 */
package dev.weldevel.domain;

public record ParcelColor(int rgb, Integer alpha) {
    public ParcelColor {
        if (rgb < 0 || rgb > 0xFFFFFF) {
            throw new IllegalArgumentException("color must be a 24-bit RGB value");
        }
        if (alpha != null && (alpha < 0 || alpha > 255)) {
            throw new IllegalArgumentException("alpha must be an 8-bit value");
        }
    }

    public static ParcelColor rgb(int rgb) {
        return new ParcelColor(rgb, null);
    }

    public static ParcelColor parse(String value) {
        // Null becomes empty and fails the length check; one leading # is removed, so "#FF8000"
        // gives rgb 0xFF8000 with no alpha and "FF800080" adds alpha 0x80.
        var normalized = value == null ? "" : value.trim().replaceFirst("^#", "");
        if (normalized.length() != 6 && normalized.length() != 8) {
            throw new IllegalArgumentException(
                    "Color must be a six-digit RGB or eight-digit RGBA hex value.");
        }
        try {
            int rgb = Integer.parseInt(normalized.substring(0, 6), 16);
            Integer alpha = normalized.length() == 8
                    ? Integer.parseInt(normalized.substring(6), 16)
                    : null;
            return new ParcelColor(rgb, alpha);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(
                    "Color must be a six-digit RGB or eight-digit RGBA hex value.");
        }
    }

    public String toHex() {
        // Writes uppercase hex with no # sign; rgb 0xFF8000 with alpha 128 gives "FF800080".
        return alpha == null
                ? "%06X".formatted(rgb)
                : "%06X%02X".formatted(rgb, alpha);
    }

    public float opacityOr(float defaultOpacity) {
        // Alpha 128 gives about 0.502; with no alpha the caller's default is returned unchanged.
        return alpha == null ? defaultOpacity : alpha / 255.0F;
    }
}
