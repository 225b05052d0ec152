/*
 * Turns device key codes into bit flags and samples them once per game frame. A key event is first
 * mapped with mapKeyCode, then pressKey or releaseKey updates the live mask and queues a snapshot
 * of it. Each update call takes one snapshot, or the live mask when the queue is empty, and works
 * out which bits are held and which just went down. The held, pressed and tap state is static and
 * shared by every instance, and only update changes the values isHeld and isPressed read, while
 * each instance keeps its own queue.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyHandler {
  private Canvas canvas;
  /**
   * Bits down as of the last update; the next snapshot is compared against it.
   */
  private static int heldKeys = 0;
  public static int pressedKeys = 0;
  private static int tapKeys = 0;
  private static int lastPressed = 0;
  /**
   * Live mask kept current by pressKey and releaseKey, read by update only when the queue is
   * empty.
   */
  private static int keyMask = 0;
  /**
   * Counts update calls since the last new press, so a quick repeat of the same press can be
   * spotted.
   */
  private static int holdFrames = 0;
  private byte queueCapacity = 4;
  /**
   * Ring buffer where head equal to tail means empty and one slot stays unused, so four slots hold
   * at most three snapshots.
   */
  private int[] keyQueue = new int[queueCapacity];
  private int queueTail = 0;
  private int queueHead = 0;
  // Letter codes that a QWERTY keypad sends for the number keys: m is 0, r t y are 1 2 3, f g h
  // are 4 5 6, v b n are 7 8 9, u is * and j is #; each maps to the same bit as its number key.
  private int letterKey0 = 109;
  private int letterKey1 = 114;
  private int letterKey2 = 116;
  private int letterKey3 = 121;
  private int letterKey4 = 102;
  private int letterKey5 = 103;
  private int letterKey6 = 104;
  private int letterKey7 = 118;
  private int letterKey8 = 98;
  private int letterKey9 = 110;
  private int letterKeyStar = 117;
  private int letterKeyPound = 106;
  /**
   * Matched before every other rule, so these codes give the same bits as -6 and -7.
   */
  private static final int[] softLeftCodes = {'\u0015', -21};
  private static final int[] softRightCodes = {'\u0016', -22};

  public KeyHandler(Canvas canvas) {
   this.canvas = canvas;
  }

  public static boolean isHeld(int mask) {
   return (heldKeys & mask) != 0;
  }

  public static boolean isPressed(int mask) {
   return (pressedKeys & mask) != 0;
  }

  public final void reset() {
   heldKeys = 0;
   pressedKeys = 0;
   tapKeys = 0;
   lastPressed = 0;
   holdFrames = 0;
   keyMask = 0;

   for (int i = 0; i < this.keyQueue.length; ++i) {
    this.keyQueue[i] = 0;
   }

   this.queueTail = this.queueHead = 0;
  }

  public final void update() {
    int keys;
    if (this.queueTail == this.queueHead) {
      keys = keyMask;
    } else {
      keys = this.keyQueue[this.queueHead];
      // One snapshot per frame means a press and a release that both arrive between two frames
      // still show up on separate frames.
      this.queueHead = (this.queueHead + 1) % this.keyQueue.length;
    }

    // Only bits not held before count as pressed: held 4 and new snapshot 6 give pressed 2.
    pressedKeys = ~heldKeys & keys;
    heldKeys = keys;
    ++holdFrames;
    if (pressedKeys != 0) {
     // The same pressed mask again within three updates of the previous press counts as a tap and
     // clears lastPressed, so a third press starts over; any other press restarts the count.
     if (lastPressed != 0 && holdFrames < 4 && lastPressed == pressedKeys) {
      tapKeys = pressedKeys;
      lastPressed = 0;
     } else {
      holdFrames = 0;
      tapKeys = 0;
      lastPressed = pressedKeys;
     }
    } else if (tapKeys != 0) {
     tapKeys = 0;
    }
  }

  public final void pressKey(int keyId) {
    keyMask = keyMask | keyId;
    enqueue(keyMask);
  }

  public final void releaseKey(int keyId) {
    keyMask = keyMask & ~keyId;
    enqueue(keyMask);
  }

  private final boolean enqueue(int keys) {
   // Full when advancing the tail would meet the head; the snapshot is then not stored, though
   // keyMask already holds the change.
   if ((this.queueTail + 1) % this.keyQueue.length == this.queueHead) {
    return false;
   } else {
    this.keyQueue[this.queueTail] = keys;
    this.queueTail = (this.queueTail + 1) % this.keyQueue.length;
    return true;
   }
  }

  public final int mapKeyCode(int keyCode) {
    int key;
    for (key = 0; key < softLeftCodes.length; ++key) {
      if (keyCode == softLeftCodes[key]) {
        return 4096;
      }
    }

    for (key = 0; key < softRightCodes.length; ++key) {
      if (keyCode == softRightCodes[key]) {
        return 8192;
      }
    }

    switch (keyCode) {
      case -7:
        return 8192;
      case -6:
        return 4096;
      default:
        this.canvas.getGameAction(keyCode);
    }

    if (keyCode == this.letterKey0) {
      return 1;
    } else if (keyCode == this.letterKey1) {
      return 2;
    } else if (keyCode == this.letterKey3) {
      return 8;
    } else if (keyCode == this.letterKey5) {
      // Gives a different bit in special mode or in state 44. The later letterKey5 branch can
      // never be reached.
      return (dream.Game.specialMode || dream.Game.currentState == 44) ? 262144 : 32;
    } else if (keyCode == this.letterKey5) {
      return 32;
    } else if (keyCode == this.letterKey7) {
      return 128;
    } else if (keyCode == this.letterKey9) {
      return 512;
    } else if (keyCode == this.letterKey2) {
      return 16384;
    } else if (keyCode == this.letterKey4) {
      return 32768;
    } else if (keyCode == this.letterKey6) {
      return 65536;
    } else if (keyCode == this.letterKey8) {
      return 131072;
    } else if (keyCode == this.letterKeyStar) {
      return 1024;
    } else if (keyCode == this.letterKeyPound) {
      return 2048;
    } else if (keyCode == this.letterKey2) {
      return 4;
    } else if (keyCode == this.letterKey8) {
      return 256;
    } else if (keyCode == this.letterKey4) {
      return 16;
    } else if (keyCode == this.letterKey6) {
      return 64;
    } else {
      switch (keyCode) {
      case -5:
        return 32;
      case -4:
        return 64;
      case -3:
        return 16;
      case -2:
        return 256;
      case -1:
        return 4;
      // 48 to 57, 35 and 42 are Canvas.KEY_NUM0 to KEY_NUM9, KEY_POUND and KEY_STAR, each giving
      // the same bit as its letter code.
      case 48:
        return 1;
      case 49:
        return 2;
      case 50:
        return 16384;
      case 51:
        return 8;
      case 52:
        return 32768;
      case 53:
        return (dream.Game.specialMode || dream.Game.currentState == 44) ? 262144 : 32;
      case 54:
        return 65536;
      case 55:
        return 128;
      case 56:
        return 131072;
      case 57:
        return 512;
      case 35:
        return 2048;
      case 42:
        return 1024;
      }
    }

    // An unmapped key code gives no bit, so pressKey and releaseKey leave the mask as it is.
    return 0;
  }
}
