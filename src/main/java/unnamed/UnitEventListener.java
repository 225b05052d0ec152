package unnamed;

/**
 * Callback surface for unit, rendering and UI events. It has many methods, so every implementer
 * must provide all of them, even as empty bodies.
 */
public interface UnitEventListener {

    void setState(int state);

    void setPosition(int x, int y);

    void playEffect(int effectId, int x, int y);

    boolean isActive();

    void showDamage(int damage, int x, int y);

    boolean isReady();

    void selectItem(int index);

    void reset();

    void spawnEffect(int effectId, int x, int y);

    boolean isVisible();

    void moveBy(int dx, int dy);

    void removeUnit(int unitId);

    void setRect(int x, int y, int width, int height);

    void drawText(int textId, int x, int y);

    void setColor(int r, int g, int b, int a);

    void moveObject(int unitId, int x, int y, int steps, int level);

    boolean hasItem(int itemId);

    void playSound(int soundId, int loop, int volume);

    boolean isBlocked(int direction);

    void scrollTo(int x, int y);

    void addParticle(int type, int count, int lifetime);

    void setOffset(int x, int y);

    void fillRect(int x, int y, int w, int h);

    void setScale(int scaleX, int scaleY);

    void showMessage(int messageId, int timeout, int callback);

    void setMusic(int musicId);

    void setTarget(int targetId);

    /**
     * The stat arrays are passed in, so the implementer computes the damage from them instead of
     * reading live objects.
     */
    void applyDamage(int attackerId, int[] attackerStats, int[] targetStats);

    boolean isDead();

    void applyHeal(int casterId, int[] casterStats, int[] targetStats);

    boolean isPaused();

    void clearScreen();

    boolean isLoaded();

    /**
     * The matrix values and alpha are plain ints; their scale is set by the implementer.
     */
    void setTransform(int matrixA, int matrixB, int matrixC, int matrixD, int tx, int ty, int alpha);

    boolean isFinished();

    void drawRegion(int srcX, int srcY, int srcW, int srcH);

    boolean isBusy();

    void setAnchor(int anchorX, int anchorY);

    boolean isSelected();

    void selectSlot(int slotIndex);

    boolean canAfford(int cost);

    void setSpeed(int newSpeed);

    boolean hasFlag(int flagId);

    void setVelocity(int unitId, int vx, int vy);

    boolean hasMore();

    void spawnUnit(int unitId, int side, int angle);

    boolean isEmpty();

    void setTint(int r, int g, int b);

    boolean isTimeout();

    void setAnimation(int frame, int direction);

    boolean isComplete();

    void setSize(int width, int height);

    boolean canEquip(int itemId);

    void setRotation(int angle, int centerX, int centerY);

    boolean isInterrupted();

    void setTable(int[][] table);

    boolean isOpen();

    void flush();

    boolean isRunning();

    void setLayer(int layerIndex);

    void resetAll();

    /**
     * Edges are given as left, top, right and bottom, not as width and height, plus an extra
     * offset pair.
     */
    void setBounds(int left, int top, int right, int bottom, int offsetX, int offsetY);

    boolean isUnlocked(int itemId);

    void setIndex(int selectedIndex);

    void setCount(int itemCount);

    void setRange(int x, int y);
}
