package unnamed;

final class Slot {
    /**
     * distance is dx + dy and stays 0 when both deltas are zero.
     */
    public byte distance, dx, dy, xPos, yPos;
    public int id;
    public Slot next;

    public Slot(byte x, byte y, byte dx, byte dy) {
        xPos = x; yPos = y;
        if (dx != 0 || dy != 0) {
            this.dx = dx; this.dy = dy;
            distance = (byte)(this.dx + this.dy);
        }
    }
}
