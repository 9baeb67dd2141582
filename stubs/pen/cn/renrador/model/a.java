// Stand-in for the pen kit's point type (the pen maker's kit, not in src; its names are the kit's
// obfuscated ones). The stand-in service reports a point as (x, y, area height, area width, state),
// the order RenraDorWbPointConverter reads it in: c() and d() are the pen's writing area, a() and
// b() the point scaled into a target width and height.
package cn.renrador.model;

public class a {
    private final int x;
    private final int y;
    private final int height;
    private final int width;
    private final byte state;

    private a(int x, int y, int height, int width, byte state) {
        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;
        this.state = state;
    }

    public static a a(int x, int y, int height, int width, byte state) {
        return new a(x, y, height, width, state);
    }

    public float c() {
        return width;
    }

    public float d() {
        return height;
    }

    public float a(float targetWidth) {
        return x * targetWidth / width;
    }

    public float b(float targetHeight) {
        return y * targetHeight / height;
    }
}
