/*
 * Holds a byte-sized grid position, two distance parts with their sum, an int id and a link to
 * another Slot.
 */
package unnamed;

final class Slot {
    /**
     * distance is exactDistance + heuristicDistance and stays 0 when both are zero.
     */
    public byte distance, exactDistance, heuristicDistance, xPos, yPos;
    public int id;
    public Slot next;

    public Slot(byte x, byte y, byte exactDistance, byte heuristicDistance) {
        xPos = x; yPos = y;
        // The sum is cast to byte, so 100 + 100 wraps to -56.
        if (exactDistance != 0 || heuristicDistance != 0) {
            this.exactDistance = exactDistance; this.heuristicDistance = heuristicDistance;
            distance = (byte)(this.exactDistance + this.heuristicDistance);
        }
    }
}
