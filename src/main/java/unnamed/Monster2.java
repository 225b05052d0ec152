/*
 * Drives wandering map monsters and map objects with ids 401 to 500. The constructor picks a role
 * from its second argument and loads the matching sprite; for ids 401 to 500 it also reads or
 * creates the per-map flag that becomes the starting sequence. Each frame, stepFrame runs the
 * hide-and-respawn countdown, then a wander state machine held in angle, and finally update(angle)
 * turns that state into an animation sequence. hide() starts the countdown that stepFrame
 * consumes, and refreshSprite reloads the sprite after the respawn roll rewrites pid. Several
 * inherited fields are reused as scratch values, so their names do not describe what they hold
 * here.
 */
package unnamed;

import dream.Game;
import javax.microedition.lcdui.Graphics;

/**
 * Map monster and hint object. Its roaming box is roamMinX..roamMaxX by roamMinY..roamMaxY, and angle
 * holds the behaviour state.
 */
public final class Monster2 extends GameObject
{
    /**
     * Frames left before a wanderer picks its next target; it is set to a random 1..30 or 0..30
     * after each arrival.
     */
    private int waitTimer;
    /**
     * While true the object is not drawn and, outside the respawn blink, stepFrame only runs the
     * hide countdown.
     */
    public boolean hidden;
    /**
     * True during the blink after a respawn, while hidden toggles every fourth frame.
     */
    public boolean respawning;
    /**
     * Counts blink toggles; the seventh toggle ends the respawn phase.
     */
    private int blinkCount;
    public boolean active;
    /**
     * When set, a respawn keeps the current pid and sprite instead of rolling for the rare
     * variant.
     */
    public boolean escapeBlocked;
    /**
     * Set only for ids 481 to 500 built through the non-zero branch; such objects are never
     * painted, and refreshSprite leaves their sprite alone.
     */
    private boolean isHint;
    /**
     * Countdown for both the hidden period and each blink interval, decremented once per stepFrame
     * call.
     */
    private int hideTimer;

    public Monster2()
    {
    }

    public Monster2(final int id, final int n)
    {
        this.pid = id;
        switch (n) {
            case 0: {
                this.type = 0;
                // Role 0 is a wandering monster: pid -2 gets one sprite and any other pid the
                // other, the same choice refreshSprite makes.
                if (this.pid == -2) {
                    this.spriteData = new FrameAnimator(new Sprite("/npc/guaisp.j10"));
                }
                else {
                    this.spriteData = new FrameAnimator(new Sprite("/npc/guaiwu.j10"));
                }
                final FrameAnimator sprite = this.spriteData;
                // Starts on a random frame from Tools.randomRange, bounded by the animator's frame
                // value, so monsters created together do not animate in lockstep.
                final int startFrame = Tools.randomRange(0, this.spriteData.frame);
                sprite.frame = startFrame;
                // Width 15 is what stepFrame checks before running either wander machine; faction
                // 3 is nonzero, which the roaming branch needs before it picks a new tile.
                this.width = 15;
                this.faction = 3;
                break;
            }
            default: {
                if (n > 0) {
                    this.width = 15;
                }
                // Status comes from the item category of n; status 20 later suppresses the sprite,
                // painting, stepping and update entirely.
                this.status = (byte) Game.getItemCategory(n);
                if (this.pid >= 481 && this.pid <= 500) {
                    this.isHint = true;
                }
                // For ids 401..500 the flag stored for this id in the current map's FlagTable
                // becomes timer, the sequence the sprite starts on. A result of -1 is recorded as
                // true while timer starts at 0, and a map without a table gets a new one with this
                // id set.
                if (this.pid >= 401 && this.pid <= 500) {
                    boolean found = false;
                    for (int i = 0; i < Game.background.mapRecords.size(); ++i) {
                        final FlagTable flagTable;
                        if ((flagTable = (FlagTable)Game.background.mapRecords.get(i)).name.equals(MapView.currentMap)) {
                            found = true;
                            this.timer = flagTable.getFlag(this.pid);
                            if (this.timer == -1) {
                                this.timer = 0;
                                flagTable.setFlag(this.pid, true);
                            }
                        }
                    }
                    if (!found) {
                        final FlagTable flagTable = new FlagTable(MapView.currentMap);
                        flagTable.setFlag(this.pid, true);
                        Game.background.mapRecords.add(flagTable);
                    }
                }
                // Position starts at the origin and the wander state at 0, which is waiting.
                this.angle = 0;
                this.posX = 0;
                this.posY = 0;
                this.type = n;
                // Hint ids get the hint sprite, playing the sequence taken from the flag.
                if (this.pid >= 481 && this.pid <= 500) {
                    this.spriteData = new FrameAnimator(new Sprite("/npc/hint.j10"));
                    this.spriteData.play(this.timer, 1, (byte) 0);
                    break;
                }
                // Status 20 objects end with no sprite, which is why paint and stepFrame return
                // before touching spriteData for them.
                if (this.status != 20 && !this.isHint) {
                    this.spriteData = new FrameAnimator(new Sprite(new StringBuffer().append("/npc/").append(Game.getNpcText(this.type, 2)).append(".j10").toString()));
                    this.spriteData.play(this.timer, 1, (byte) 0);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Rebuilds the sprite from the current pid and type; stepFrame calls it after the respawn roll
     * rewrites pid. Unlike the constructor, it starts no sequence in the named-NPC case.
     */
    public final void refreshSprite() {
        if (this.isHint) {
            return;
        }
        if (this.pid >= 481 && this.pid <= 500) {
            this.spriteData = new FrameAnimator(new Sprite("/npc/hint.j10"));
            this.spriteData.play(this.timer, 1, (byte) 0);
        }
        else if (this.type == 0) {
            if (this.pid == -1) {
                this.spriteData = new FrameAnimator(new Sprite("/npc/guaiwu.j10"));
            }
            else {
                this.spriteData = new FrameAnimator(new Sprite("/npc/guaisp.j10"));
            }
            final FrameAnimator sprite = this.spriteData;
            final int startFrame = Tools.randomRange(0, this.spriteData.frame);
            sprite.frame = startFrame;
        }
        else if (this.status != 20) {
            this.spriteData = new FrameAnimator(new Sprite(new StringBuffer().append("/npc/").append(Game.getNpcText(this.type, 2)).append(".j10").toString()));
        }
    }

    /**
     * Runs every frame. A hidden monster counts down from hide(), which sets 250;
     * it respawns at a random point in its box, then blinks before it resumes wandering.
     */
    public final void stepFrame() {
        if (this.status == 20) {
            return;
        }
        if (this.hidden && !this.respawning) {
            // When scripts are paused or the state is 32, this increment cancels the decrement
            // below, so hideTimer stays frozen.
            if (Game.scriptsPaused || Game.currentState == 32) {
                ++this.hideTimer;
            }
            // This is a post-decrement test: starting from 250, the branch fires on the 252nd
            // call, when the value checked is -1. Only pids -1 and -2 come back; other hidden
            // objects stay hidden.
            if (this.hideTimer-- < 0) {
                if (this.pid == -1 || this.pid == -2) {
                    this.hidden = false;
                    this.respawning = true;
                    this.hideTimer = 2;
                    this.posX = Tools.randomRange(this.roamMinX, this.roamMaxX);
                    this.posY = Tools.randomRange(this.roamMinY, this.roamMaxY);
                    if (!this.escapeBlocked) {
                        // one percent chance to reappear as the rare variant
                        int roll;
                        if ((roll = Tools.randomRange(1, 100)) <= 1) {
                            this.pid = -2;
                            this.refreshSprite();
                            return;
                        }
                        // Otherwise pid returns to -1, so a rare monster reverts to the common
                        // sprite on its next respawn.
                        this.pid = -1;
                        this.refreshSprite();
                    }
                }
            }
            return;
        }
        // With hideTimer at 2 the test fires every fourth call and toggles visibility; after seven
        // toggles blinkCount is reset and the monster stays visible. Movement still runs on
        // visible frames and is skipped on hidden ones.
        if (this.respawning) {
            if (this.hideTimer-- < 0) {
                this.hidden = !this.hidden;
                this.hideTimer = 2;
                if (this.blinkCount++ > 5) {
                    this.blinkCount = 0;
                    this.respawning = false;
                    this.hidden = false;
                }
            }
            if (this.hidden) {
                return;
            }
        }
        // Both wander machines and the animation stop while scripts are paused.
        if (!Game.scriptsPaused) {
            final Monster2 walker = this;
            // General walker for moving types other than 0, 40 and 41; types 301 to 400 are forced
            // back to state 0 every frame.
            if (walker.width == 15 && walker.type != 0 && walker.type != 41 && walker.type != 40) {
                if (walker.type >= 301 && walker.type <= 400) {
                    walker.angle = 0;
                }
                switch (walker.angle) {
                    case 0: {
                        walker.waitTimer--;
                        // On timeout, the current position goes into destX/destY and a random
                        // target in the box into hp/maxHp. atk gets the distance divided by
                        // faction, so distance 60 with faction 3 gives 20, and Game.advanceMove
                        // drives state 1 from these fields.
                        if (walker.waitTimer <= 0 && walker.faction != 0) {
                            walker.destX = walker.posX;
                            walker.destY = walker.posY;
                            walker.hp = Tools.randomRange(walker.roamMinX, walker.roamMaxX);
                            walker.maxHp = Tools.randomRange(walker.roamMinY, walker.roamMaxY);
                            walker.atk = Tools.distance(walker.destX, walker.destY, walker.hp, walker.maxHp) / walker.faction;
                            walker.defense = 0;
                            walker.angle = 1;
                            walker.action = 0;
                            Game.faceTarget(walker);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // A true result from advanceMove means arrival, so the walker waits 1..30
                        // frames before choosing the next target.
                        if (Game.advanceMove(walker)) {
                            walker.angle = 0;
                            walker.waitTimer = Tools.randomRange(1, 30);
                            break;
                        }
                        break;
                    }
                    case 12: {
                        walker.update(12);
                        break;
                    }
                }
                walker.update(walker.angle);
            }
            final Monster2 roamer = this;
            // Tile-based roamer for role 0 monsters; dataIndex and frame hold the target tile's
            // column and row.
            if (roamer.width == 15 && roamer.type == 0) {
                switch (roamer.angle) {
                    case 0: {
                        roamer.waitTimer--;
                        if (roamer.waitTimer <= 0 && roamer.faction != 0) {
                            // pick a walkable tile other than the current one
                            do {
                                // Pixel coordinates divide by 16 into tiles, so x 40 becomes
                                // column 2. The loop retries until the tile is walkable and
                                // differs from the current one, so the box must contain at least
                                // one such tile.
                                roamer.dataIndex = Tools.randomRange(roamer.roamMinX, roamer.roamMaxX) / 16;
                                roamer.frame = Tools.randomRange(roamer.roamMinY, roamer.roamMaxY) / 16;
                            } while (!Game.background.isWalkable(roamer.dataIndex, roamer.frame) || (roamer.dataIndex == roamer.posX / 16 && roamer.frame == roamer.posY / 16));
                            roamer.defense = 0;
                            roamer.angle = 1;
                            roamer.action = 0;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // Moves at speed 1 toward the tile; action reading 1 after the call marks
                        // arrival, and the roamer then waits 0..30 frames.
                        Game.moveTowards(roamer, roamer.dataIndex, roamer.frame, 1);
                        if (roamer.action == 1) {
                            roamer.angle = 0;
                            roamer.waitTimer = Tools.randomRange(0, 30);
                            break;
                        }
                        break;
                    }
                    case 15: {
                        // State 15 moves at speed 3 and has no exit in this method.
                        Game.moveTowards(roamer, roamer.dataIndex, roamer.frame, 3);
                        break;
                    }
                }
                roamer.update(roamer.angle);
            }
            if (this.spriteData != null) {
                this.spriteData.advance();
            }
        }
    }

    public final void paint(final Graphics graphics) {
        // Status 20 objects, hints and anything hidden are skipped, including the hidden half of
        // the respawn blink. The sprite is drawn at its world position minus the camera.
        if (this.status == 20 || this.isHint) {
            return;
        }
        if (this.hidden) {
            return;
        }
        this.spriteData.draw(graphics, this.posX - MapView.cameraX, this.posY - MapView.cameraY);
    }

    /**
     * Starts the hidden period; stepFrame counts it down and brings back only pids -1 and -2.
     */
    public final void hide() {
        this.hidden = true;
        this.hideTimer = 250;
    }

    /**
     * Applies a state and picks its sequence. Ids 400 to 500 and types 9 and 10 return early, so
     * for ids 401..500 timer keeps the flag value loaded in the constructor.
     */
    public final void update(final int angle) {
        if (this.status == 20) {
            return;
        }
        if (this.type == 9 || this.type == 10 || (this.pid >= 400 && this.pid <= 500)) {
            return;
        }
        this.angle = angle;
        // The sequence is speed plus an offset: state 1 (moving) uses 4 + speed, so speed 2 gives
        // sequence 6. States 0 and 12 use speed alone, and any other state keeps the previous
        // timer.
        switch (angle) {
            case 0: {
                this.timer = 0 + this.speed;
                break;
            }
            case 1: {
                this.timer = 4 + this.speed;
                break;
            }
            case 12: {
                this.timer = 0 + this.speed;
                break;
            }
        }
        // Role 0 monsters and types 301..400 always play sequence 0.
        if (this.type == 0) {
            this.timer = 0;
        }
        if (this.type >= 301 && this.type <= 400) {
            this.timer = 0;
        }
        // State 14 leaves the current sequence running.
        if (angle != 14 && this.spriteData != null) {
            this.spriteData.setSequence(this.timer, (byte) 0);
        }
    }
}
