/*
 * Immutable pair of int coordinates, read through getX and getY.
 */
package unnamed;

public final class Point2 {
    private int x, y;

    public Point2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }
}
