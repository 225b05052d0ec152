/*
 * Adds to GameObject2 a set of public fields that this class only declares, constructors that
 * place the object at a start position, and a paint that draws at (x, y) and then advances the
 * animation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Both the three-argument and four-argument constructors copy the start position into homeX and
 * homeY as well as x and y.
 */
public class Actor extends GameObject2 {
    public int hp2;
    public int maxHp2;
    public int mp2;
    public int level2;
    public int exp2;
    public int gold;
    public boolean visible2 = true;
    public int speed2;
    public int defense;
    public int attackPower;
    public int rank;
    public int maxLevel;
    public boolean alive;
    public int cooldown;
    public int attackBonus;
    public int critRate;
    public int dodgeRate;
    public Image icon;
    public boolean active;
    public byte[] buffer;

    /**
     * Neither argument is read and no sprite is passed up, so position and buffer keep their
     * defaults.
     */
    public Actor(Sprite spriteRef, ObjectList objList) {
        super(null);
        this.grounded = true;
    }

    /**
     * Behaves the same as the four-argument constructor; the byte parameter is not read.
     */
    public Actor(Sprite spriteRef, int initX, int initY, ObjectList objList, byte unused) {
        super(spriteRef);
        this.homeX = initX;
        this.homeY = initY;
        this.x = this.homeX;
        this.y = this.homeY;
        this.grounded = true;
        if (objList != null) {
            // One byte per entry of the list at construction time; with a null list the buffer
            // stays null.
            this.buffer = new byte[objList.size()];
        }
    }

    public Actor(Sprite spriteRef, int initX, int initY, ObjectList objList) {
        super(spriteRef);
        this.homeX = initX;
        this.homeY = initY;
        this.x = this.homeX;
        this.y = this.homeY;
        this.grounded = true;
        if (objList != null) {
            this.buffer = new byte[objList.size()];
        }
    }

    @Override
    public void paint(Graphics g) {
        // When action type 2 is attack-ready, actionState is forced to 11 before drawing. The frame
        // advances after every paint.
        switch (this.getMode()) {
        case 2:
            if (this.isAtSequenceEnd()) {
                this.actionState = 11;
            }
            break;
        default:
            break;
        }
        this.draw(g, this.x, this.y);
        this.advance();
    }

    public final void setActionState(int state) {
        this.actionState = state;
    }

    /**
     * These three getters return 0 regardless of the fields above.
     */
    public final int getSpeed() {
        return 0;
    }

    public final int getHeight2() {
        return 0;
    }

    public final int getWidth2() {
        return 0;
    }
}
