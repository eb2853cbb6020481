/*
 * Provides two fixed opaque colours and writes a colour as JSON; the constructor is
 * package-private, so code outside the package can only use the two constants.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;

/** An RGBA colour, components from 0 to 1. */
public class Color implements Jsonable {
    public static final Color connected = new Color(0, 0.8, 0, 1);
    public static final Color disconnected = new Color(0.8, 0, 0, 1);

    final double red, green, blue, alpha;

    Color(double red, double green, double blue, double alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /**
     * The doubles use Java's default formatting, so 0 is written as 0.0 and 0.8 as 0.8.
     */
    public String toJson() {
        return "{\"red\":" + red + ",\"green\":" + green + ",\"blue\":" + blue + ",\"alpha\":" + alpha + "}";
    }
}
