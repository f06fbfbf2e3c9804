// Stand-in for JourneyMap's client API v2, written from this mod's calls: how a shape's label is
// drawn.
package journeymap.api.v2.client.model;

/**
 * Has setters only, whereas JourneyMap's class also returns each value, so nothing set here can be
 * read back.
 */
public final class TextProperties {
    private float scale = 1.0F;
    private int color = 0xFFFFFF;
    private float opacity = 1.0F;
    private int backgroundColor;
    private float backgroundOpacity;
    private boolean fontShadow;

    public TextProperties setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public TextProperties setColor(int color) {
        this.color = color;
        return this;
    }

    public TextProperties setOpacity(float opacity) {
        this.opacity = opacity;
        return this;
    }

    public TextProperties setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public TextProperties setBackgroundOpacity(float backgroundOpacity) {
        this.backgroundOpacity = backgroundOpacity;
        return this;
    }

    public TextProperties setFontShadow(boolean fontShadow) {
        this.fontShadow = fontShadow;
        return this;
    }
}
