package unnamed;

import dream.Game;
import javax.microedition.lcdui.Graphics;

/**
 * Map monster and hint object. Its bounding box is offsetX..mass by offsetY..radius, and angle
 * holds the behaviour state.
 */
public final class Monster2 extends GameObject
{
    private int waitTimer;
    public boolean hidden;
    public boolean fleeing;
    private int blinkCount;
    public boolean active;
    public boolean escapeBlocked;
    private boolean isHint;
    private int hideTimer;

    public Monster2()
    {
    }

    public Monster2(final int id, final int n)
    {
        this.id = id;
        switch (n) {
            case 0: {
                this.type = 0;
                if (this.id == -2) {
                    this.sprite = new FrameAnimator(new Sprite("/npc/guaisp.j10"));
                }
                else {
                    this.sprite = new FrameAnimator(new Sprite("/npc/guaiwu.j10"));
                }
                final FrameAnimator sprite = this.sprite;
                // Starts the animation on a random frame so monsters loaded together do not
                // animate in step.
                final int startFrame = Tools.randomRange(0, this.sprite.frame);
                sprite.frame = startFrame;
                this.width = 15;
                this.team = 3;
                break;
            }
            default: {
                if (n > 0) {
                    this.width = 15;
                }
                this.status = Game.getMonsterType(n);
                if (this.id >= 481 && this.id <= 500) {
                    this.isHint = true;
                }
                // Ids 401-500 keep their sprite sequence in the per-map flag table. A first visit
                // stores sequence 0 and creates the table if this map has none.
                if (this.id >= 401 && this.id <= 500) {
                    boolean found = false;
                    for (int i = 0; i < Game.world.flagTables.size(); ++i) {
                        final FlagTable flagTable;
                        if ((flagTable = (FlagTable)Game.world.flagTables.get(i)).name.equals(MapView.currentMap)) {
                            found = true;
                            this.timer = flagTable.getFlag(this.id);
                            if (this.timer == -1) {
                                this.timer = 0;
                                flagTable.setFlag(this.id, true);
                            }
                        }
                    }
                    if (!found) {
                        final FlagTable flagTable = new FlagTable(MapView.currentMap);
                        flagTable.setFlag(this.id, true);
                        Game.world.flagTables.add(flagTable);
                    }
                }
                this.angle = 0;
                this.posX = 0;
                this.posY = 0;
                this.type = n;
                if (this.id >= 481 && this.id <= 500) {
                    this.sprite = new FrameAnimator(new Sprite("/npc/hint.j10"));
                    this.sprite.play(this.timer, 1, (byte) 0);
                    break;
                }
                if (this.status != 20 && !this.isHint) {
                    this.sprite = new FrameAnimator(new Sprite(new StringBuffer().append("/npc/").append(Game.getNpcFileName(this.type, 2)).append(".j10").toString()));
                    this.sprite.play(this.timer, 1, (byte) 0);
                    break;
                }
                break;
            }
        }
    }

    public final void refreshSprite() {
        // Hint ids set isHint in the constructor, so this early return keeps the hint branch below
        // from ever running for them.
        if (this.isHint) {
            return;
        }
        if (this.id >= 481 && this.id <= 500) {
            this.sprite = new FrameAnimator(new Sprite("/npc/hint.j10"));
            this.sprite.play(this.timer, 1, (byte) 0);
        }
        else if (this.type == 0) {
            // The id test here is the reverse of the constructor's, so -1 gets guaiwu and every
            // other id gets guaisp.
            if (this.id == -1) {
                this.sprite = new FrameAnimator(new Sprite("/npc/guaiwu.j10"));
            }
            else {
                this.sprite = new FrameAnimator(new Sprite("/npc/guaisp.j10"));
            }
            final FrameAnimator sprite = this.sprite;
            final int startFrame = Tools.randomRange(0, this.sprite.frame);
            sprite.frame = startFrame;
        }
        else if (this.status != 20) {
            this.sprite = new FrameAnimator(new Sprite(new StringBuffer().append("/npc/").append(Game.getNpcFileName(this.type, 2)).append(".j10").toString()));
        }
    }

    /**
     * Runs every frame despite its name. A hidden monster counts down from hide(), which sets 250;
     * it respawns at a random point in its box, then blinks before it resumes wandering.
     */
    public final void destroy() {
        if (this.status == 20) {
            return;
        }
        if (this.hidden && !this.fleeing) {
            // This increment cancels the decrement below, which freezes the countdown while the
            // game is paused or in state 32.
            if (Game.paused || Game.state == 32) {
                ++this.hideTimer;
            }
            if (this.hideTimer-- < 0) {
                if (this.id == -1 || this.id == -2) {
                    this.hidden = false;
                    this.fleeing = true;
                    this.hideTimer = 2;
                    this.posX = Tools.randomRange(this.offsetX, this.mass);
                    this.posY = Tools.randomRange(this.offsetY, this.radius);
                    if (!this.escapeBlocked) {
                        // one percent chance to reappear as the rare variant
                        int roll;
                        if ((roll = Tools.randomRange(1, 100)) <= 1) {
                            this.id = -2;
                            this.refreshSprite();
                            return;
                        }
                        this.id = -1;
                        this.refreshSprite();
                    }
                }
            }
            return;
        }
        if (this.fleeing) {
            if (this.hideTimer-- < 0) {
                this.hidden = !this.hidden;
                this.hideTimer = 2;
                // The visibility toggles every three frames. After seven toggles, the blinking
                // stops and the monster is shown.
                if (this.blinkCount++ > 5) {
                    this.blinkCount = 0;
                    this.fleeing = false;
                    this.hidden = false;
                }
            }
            if (this.hidden) {
                return;
            }
        }
        if (!Game.paused) {
            final Monster2 walker = this;
            if (walker.width == 15 && walker.type != 0 && walker.type != 41 && walker.type != 40) {
                if (walker.type >= 301 && walker.type <= 400) {
                    walker.angle = 0;
                }
                switch (walker.angle) {
                    case 0: {
                        walker.waitTimer--;
                        if (walker.waitTimer <= 0 && walker.team != 0) {
                            walker.targetX = walker.posX;
                            walker.targetY = walker.posY;
                            walker.hp = Tools.randomRange(walker.offsetX, walker.mass);
                            walker.maxHp = Tools.randomRange(walker.offsetY, walker.radius);
                            // Travel speed is the distance to the random target divided by team.
                            // Team 0 is excluded by the check above, which keeps this from
                            // dividing by zero.
                            walker.damage = Tools.distance(walker.targetX, walker.targetY, walker.hp, walker.maxHp) / walker.team;
                            walker.defense = 0;
                            walker.angle = 1;
                            walker.mode = 0;
                            Game.moveMonster(walker);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (Game.hasArrived(walker)) {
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
            if (roamer.width == 15 && roamer.type == 0) {
                switch (roamer.angle) {
                    case 0: {
                        roamer.waitTimer--;
                        if (roamer.waitTimer <= 0 && roamer.team != 0) {
                            // pick a walkable tile other than the current one
                            do {
                                roamer.ticks = Tools.randomRange(roamer.offsetX, roamer.mass) / 16;
                                roamer.frame = Tools.randomRange(roamer.offsetY, roamer.radius) / 16;
                            } while (!Game.world.isWalkable(roamer.ticks, roamer.frame) || (roamer.ticks == roamer.posX / 16 && roamer.frame == roamer.posY / 16));
                            roamer.defense = 0;
                            roamer.angle = 1;
                            roamer.mode = 0;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        Game.moveMonster(roamer, roamer.ticks, roamer.frame, 1);
                        if (roamer.mode == 1) {
                            roamer.angle = 0;
                            roamer.waitTimer = Tools.randomRange(0, 30);
                            break;
                        }
                        break;
                    }
                    case 15: {
                        Game.moveMonster(roamer, roamer.ticks, roamer.frame, 3);
                        break;
                    }
                }
                roamer.update(roamer.angle);
            }
            if (this.sprite != null) {
                this.sprite.advance();
            }
        }
    }

    public final void paint(final Graphics graphics) {
        if (this.status == 20 || this.isHint) {
            return;
        }
        if (this.hidden) {
            return;
        }
        this.sprite.draw(graphics, this.posX - MapView.cameraX, this.posY - MapView.cameraY);
    }

    public final void hide() {
        this.hidden = true;
        this.hideTimer = 250;
    }

    public final void update(final int angle) {
        if (this.status == 20) {
            return;
        }
        // Types 9 and 10, and ids 400-500, keep their sequence fixed.
        if (this.type == 9 || this.type == 10 || (this.id >= 400 && this.id <= 500)) {
            return;
        }
        this.angle = angle;
        switch (angle) {
            case 0: {
                // The walk sequences are offset by 4 from the idle ones, and facing selects one
                // within each group.
                this.timer = 0 + this.facing;
                break;
            }
            case 1: {
                this.timer = 4 + this.facing;
                break;
            }
            case 12: {
                this.timer = 0 + this.facing;
                break;
            }
        }
        if (this.type == 0) {
            this.timer = 0;
        }
        if (this.type >= 301 && this.type <= 400) {
            this.timer = 0;
        }
        if (angle != 14 && this.sprite != null) {
            this.sprite.setSequence(this.timer, (byte) 0);
        }
    }
}
