/*
 * Draws an expanding ring at (x, y): each paint stacks filled circles from largest to smallest so
 * later colors cover the centres of earlier ones, then grows radius by 80 and sets actionState to
 * 11 once it passes 500.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import dream.GameConfig;

public final class RingEffect extends Actor implements GameConfig {
    private int radius = 40;
    private int halfRadius;
    private int growth;
    private boolean doubleRing;

    /**
     * spare1 and spare2 are not read, and the two-argument Actor constructor leaves homeX and
     * homeY unset.
     */
    public RingEffect(int x, int y, int spare1, int spare2, boolean doubleRingFlag) {
        super(null, null);
        this.x = x;
        this.y = y;
        this.growth = 80;
        this.doubleRing = doubleRingFlag;
    }

    @Override
    public final void paint(Graphics g) {
        this.halfRadius = this.radius / 2;
        if (this.doubleRing) {
            drawCircle(g, 4915715, this.radius);
            drawCircle(g, 9505285, this.radius - 1);
            drawCircle(g, 16732419, this.radius - 5);
            drawCircle(g, 16233834, this.radius - 8);
            drawCircle(g, 16773454, this.radius - 11);
            drawCircle(g, 16777215, this.radius - 13);
            // The inner set grows from half the radius in reverse color order, so the outer edge
            // color also lands in the middle; at radius 40 the sizes run from 33 down to 20.
            drawCircle(g, 16777215, this.halfRadius + 13);
            drawCircle(g, 16773454, this.halfRadius + 11);
            drawCircle(g, 16233834, this.halfRadius + 8);
            drawCircle(g, 16732419, this.halfRadius + 5);
            drawCircle(g, 9505285, this.halfRadius + 1);
            drawCircle(g, 4915715, this.halfRadius);
        } else {
            drawCircle(g, 4915715, this.radius);
            drawCircle(g, 9505285, this.radius - 1);
            drawCircle(g, 16732419, this.radius - 5);
            drawCircle(g, 16233834, this.radius - 8);
            drawCircle(g, 16773454, this.radius - 11);
            drawCircle(g, 16777215, this.radius - 13);
        }

        // From 40 the radius goes to 120, 200, 280, 360, 440 and then 520, so the sixth paint sets
        // actionState.
        this.radius += this.growth;
        if (this.radius > 500) {
            this.actionState = 11;
        }
    }

    /**
     * size is the diameter; the clip narrows to the bounding square and a 360-degree arc fills the
     * whole disc.
     */
    private void drawCircle(Graphics g, int color, int size) {
        g.setClip(this.x - size / 2, this.y - size / 2, size, size);
        g.setColor(color);
        g.fillArc(this.x - size / 2, this.y - size / 2, size, size, 180, 360);
    }
}
