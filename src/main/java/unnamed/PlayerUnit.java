/*
 * Per-frame logic for a unit backed by a Monster, with a health bar and a timed death flash. paint
 * has three paths: while flashing it counts timer2 up to actionFrames and then switches to state
 * 11; on state 8 it asks the RenderUtil given at construction for a death burst and starts the
 * flash; otherwise it draws, applies queued values and damage, and enters state 8 once health
 * reaches zero with nothing pending. setActionState sets a sequence speed for each state and
 * restarts the sequence.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayerUnit extends GameObject2 {

  public Monster stats;
  public boolean damaged;
  public int lastDamage;
  public int pendingDamage;
  private RenderUtil battle;
  private int actionFrames;
  /**
   * Gates the forced switch to hit state 6 in paint.
   */
  private boolean interruptible = true;
  /**
   * Only ever set to 3 before use, which gives 10 flash frames.
   */
  private int phase;
  public int pendingHeal;
  public boolean dead;
  public boolean stunned2;

  public PlayerUnit( Sprite loader, Monster monster, RenderUtil battle ) {
    super( loader );
    this.stats = monster;
    this.owner = monster;
    this.battle = battle;
    this.locked = false;
    this.hitboxes = new int[ 11 ][];
  }

  /**
   * Draws the unit and also applies queued heals, MP drains and damage, so it must run once
   * per frame.
   */
  public final void paint( Graphics g ) {
    final int drawX = this.x + RenderUtil.originX;
    final int drawY = this.y + RenderUtil.originY;
    // timer2 is reset to 0 when the flash starts, so with 10 frames the state becomes 11 on the
    // 11th call.
    if( flashing ) {
      this.timer2++;
      if( this.timer2 > actionFrames ) {
        this.actionState = 11;
      }
      return;
    }
    // Calls setActionState, so the hit sequence restarts on every frame that offsetX stays
    // nonzero.
    if( offsetX != 0 && this.interruptible ) {
      this.setActionState( 6 );
    }
    if( this.actionState == 8 ) {
      this.phase = 3;
      battle.addDeathBurst( this, phase );
      switch( phase ) {
        case 0:
          actionFrames = 15;
          break;
        case 1:
        case 2:
          actionFrames = 12;
          break;
        case 3:
          actionFrames = 10;
          break;
        case 4:
          actionFrames = 15;
          break;
      }
      this.timer2 = 0;
      this.flashing = true;
      this.knockback = false;
      return;
    }
    if( solid ) {
      RenderUtil.drawShadow( g, drawX, drawY );
    }
    // health bar fill, out of a 30 pixel width
    final int pct = 100 * ( stats.gold * 30 ) / stats.exp / 100;
    if( damaged && solid ) {
      int offset = 0;
      int shield = this.getFrameHeight( 0 );
      // Type 3001 uses half the frame height plus 25 and moves the bar 6 pixels left.
      if( stats.type == 3001 ) {
        shield = ( ( this.getFrameHeight( 0 ) >> 1 ) + 25 );
        offset = 6;
      }
      // The bar starts 15 pixels left of homeX and is lifted by hpBarLift for immobile units.
      RenderUtil.drawBar( g, this.homeX - 15 - offset, this.homeY - shield - 5 - ( stats.immobile ? RenderUtil.hpBarLift : 0 ), 30, pct, 6, 2505282, 32356, 10354438 );
    }
    if( actionState == 0 && solid ) {
      RenderUtil.drawMarker( g, this );
    }
    if( queuedHeal > 0 ) {
      stats.gold += queuedHeal;
      queuedHeal = 0;
      if( stats.gold > stats.exp ) {
        stats.gold = stats.exp;
      }
    }
    // The MP drain has no lower bound here, so stats.startX can go negative.
    if( queuedMpDrain > 0 ) {
      stats.startX -= queuedMpDrain;
      queuedMpDrain = 0;
    }
    // The bar is drawn before this step, so damage that lands now shows the bar from the next
    // frame; a frame without damage hides it again.
    if( pendingDamage > 0 ) {
      stats.gold -= pendingDamage;
      pendingDamage = 0;
      if( stats.gold < 0 ) {
        stats.gold = 0;
      }
      damaged = true;
    } else {
      lastDamage = 0;
      pendingDamage = 0;
      damaged = false;
      // Not while dying or in hit state 6, so a unit held in state 6 by offsetX cannot die until
      // it leaves that state.
      if( actionState != 8 && actionState != 6 && stats.gold <= 0 ) {
        // Mode is set first because setActionState passes getMode() to setSequence.
        setMode( ( byte ) 1 );
        setActionState( 8 );
        timer2 = 0;
      }
    }
    if( actionState != 8 ) {
      if( stats.gold - offsetX <= 0 ) {
        this.paused = true;
      } else {
        this.paused = false;
      }
    }
    if( solid ) {
      draw( g, drawX, drawY );
    }
    this.advance();
  }

  /**
   * Unlisted states keep the previous speed; listed states give 0 except 1 for 3 and 4, 3 for 19
   * and 2 for 20.
   */
  public final void setActionState( final int state ) {
    actionState = state;
    switch( actionState ) {
      case 0:
      case 18:
        if( !collided ) {
          speed = 0;
        } else {
          this.speed = 0;
        }
        break;
      case 1:
        speed = 0;
        break;
      case 2:
        speed = 0;
        break;
      case 3:
        this.speed = 1;
        break;
      case 4:
        this.speed = 1;
        break;
      case 5:
        speed = 0;
        break;
      case 6:
        if( !collided ) {
          speed = 0;
        } else {
          this.speed = 0;
        }
        break;
      case 7:
        speed = 0;
        break;
      case 8:
        speed = 0;
        break;
      case 9:
        speed = 0;
        break;
      case 10:
        speed = 0;
        break;
      case 11:
        speed = 0;
        break;
      case 19:
        speed = 3;
        break;
      case 20:
        speed = 2;
        break;
    }
    setSequence( speed, getMode() );
  }

  public final int getSpeed() {
    return this.stats.startY + this.damageTaken;
  }

  public final int getHeight2() {
    return this.stats.minX + this.damageDealt;
  }

  /**
   * Adds bonusDamage, not the damageTaken that getSpeed adds.
   */
  public final int getWidth2() {
    return this.stats.startY + this.bonusDamage;
  }

}
