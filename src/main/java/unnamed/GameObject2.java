/*
 * Abstract base for drawable game objects. The constructor hands the given sprite to
 * FrameAnimator. The class holds public position, combat and status fields that subclasses and
 * other code read and write directly. Each subclass supplies painting, action-state changes, its
 * speed and its own width and height through the abstract methods.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameObject2 extends FrameAnimator {

    public boolean visible;
    public boolean enabled;
    public boolean removed;
    public boolean flipped;
    public int x;
    public int y;
    public int width;
    public int height;
    public byte direction;
    boolean hidden;
    public int homeX;
    public int homeY;
    public byte state;
    public int timer2;
    public int delay;
    public boolean looping;
    public int offsetX;
    public int offsetY;
    byte actionType;
    byte actionStep;
    public int queuedHeal;
    public int queuedMpGain;
    public int speed;
    public int maxHp;
    public int actionState;
    public int maxAtk;
    public int atk;
    public int def;
    public int speedStat;
    public int mp;
    public int exp;
    public int nextExp;
    public int level;
    public int rangeX;
    public int rangeY;
    boolean attacked;
    boolean mirror;
    boolean loaded;
    public boolean paused;
    public int damageTaken;
    public int damageDealt;
    public GameObject owner;
    int bonusDamage;
    public boolean ready;
    public boolean flashing;
    public boolean collided;
    public int posX;
    public int posY;
    public int queuedMpDrain;
    public int velY;
    public String label;
    boolean reverse;
    boolean locked;
    boolean grounded;
    public boolean knockback;
    public boolean invincible;
    public boolean stunned;
    public int hitboxes[][];
    public boolean solid;
    public boolean burning;
    public boolean hovering;
    protected boolean inputLocked;

    public abstract void paint(Graphics g);

    /**
     * Only attacked, mirror and solid are set here. attacked and mirror already default to false,
     * so solid is the one flag that starts true; every other field keeps Java's default of false,
     * zero or null.
     */
    public GameObject2(Sprite sprite) {
        super(sprite);
        attacked = false;
        mirror = false;
        solid = true;
    }

    public abstract void setActionState(int state);

    public abstract int getSpeed();

    public abstract int getHeight2();

    public abstract int getWidth2();

    /**
     * Both lock methods are final, so subclasses cannot change how inputLocked is toggled; they
     * read the protected flag directly.
     */
    public final void lockInput() {
        inputLocked = true;
    }

    public final void unlockInput() {
        inputLocked = false;
    }
}
