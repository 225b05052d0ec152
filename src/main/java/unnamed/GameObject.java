/*
 * Abstract base for game entities: public fields hold position, combat values, animation and list
 * data, and subclasses supply paint, update and stepFrame. init must be called after construction;
 * it records the type, runs the onCreate hook and then resets status, stats and pid.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameObject {

    public static int COUNTER = 0;
    public int pid;
    public int type;
    public int width;
    public int height;
    public int speed;
    public int angle;
    public int timer;
    public byte direction;
    public int posX;
    public int posY;
    public int destX;
    public int destY;
    public int hp;
    public int maxHp;
    public int atk;
    public int defense;
    public int level;
    public String name;
    public int frame;
    public int dataIndex;
    public int[] modifiers;
    public int cooldown;
    public int stamina;
    public FrameAnimator spriteData;
    public ObjectList indices;
    public short state = 0;
    public String targetEntity;
    public int[][][] matrix;
    public int opacity;
    public boolean interactable;
    public boolean dead;
    public int roamMinX;
    public int roamMinY;
    public int roamMaxX;
    public int roamMaxY;
    public byte faction;
    public ObjectList stats;
    public ObjectList inventory;
    public int gold;
    public int exp;
    public int coins;
    public int startX;
    public int startY;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public byte status;
    public byte action;

    public void onCreate() {
    }

    public abstract void paint(Graphics g);

    public abstract void update(int dt);

    public abstract void stepFrame();

    /**
     * params[0] is the only value read. onCreate runs before stats is replaced, so anything it
     * stores in stats is discarded, and any status or pid it sets is overwritten.
     */
    public final void init(int[] params) {
        this.type = params[0];
        onCreate();
        this.status = 11;
        this.stats = new ObjectList();
        pid = -1;
    }

    /**
     * Coordinates are cut to 16 bits first, so 40000 becomes -25536.
     */
    public final void setPosition(int x, int y) {
        this.posX = (short)x;
        this.posY = (short)y;
    }

    /**
     * Scans indices in order for an int[] whose first element equals id and returns its second;
     * the first match wins, and 1 is returned when none matches. indices must be set before
     * calling.
     */
    public final int getValueById(int id) {
        for (int i = 0; i < this.indices.size(); i++) {
            if (((int[])this.indices.get(i))[0] == id) {
                return ((int[])this.indices.get(i))[1];
            }
        }
        return 1;
    }
}
