/*
 * Per-frame drawing and stat bookkeeping for a unit whose numbers live in a HeroUnit. paint
 * applies queued heals, MP changes and pending damage to the HeroUnit's fields, chooses hit, death
 * or low-health states from the resulting stats.gold, draws the shadow, marker and sprite, then
 * calls advance() unless input is locked. setActionState maps each action state to a sequence
 * speed and restarts the sequence. The three getters add this unit's modifiers to base values read
 * from the HeroUnit, so any change to that object shows up at once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import dream.GameConfig;

public final class EnemyUnit extends GameObject2 implements GameConfig {

  public HeroUnit stats;
  public int hitFlag;
  public int pendingDamage;
  public int bonusHeal;
  public int cooldown;

  public EnemyUnit( Sprite loader, HeroUnit stats ) {
    super( loader );
    this.stats = stats;
    // stats and owner both hold the HeroUnit passed in.
    this.owner = stats;
    this.locked = true;
    this.hitboxes = new int[ 11 ][];
  }

  public final void paint( final Graphics g ) {
    // While flashing nothing is drawn and the queued values stay queued until flashing ends.
    if( flashing ) {
      return;
    }
    final int drawX = this.x + RenderUtil.originX;
    final int drawY = this.y + RenderUtil.originY;
    // Heal raises stats.gold, clamped to stats.exp; for example gold 90, exp 100 and heal 25 give
    // 115, clamped to 100.
    if( queuedHeal > 0 ) {
      stats.gold += queuedHeal;
      queuedHeal = 0;
      if( stats.gold > stats.exp ) {
        stats.gold = stats.exp;
      }
    }
    // The two drain blocks are identical; queuedMpDrain is cleared by the first, so the second
    // never runs.
    if( queuedMpDrain > 0 ) {
      stats.startX -= queuedMpDrain;
      queuedMpDrain = 0;
      if( stats.startX < 0 ) {
        stats.startX = 0;
      }
    }
    if( queuedMpDrain > 0 ) {
      stats.startX -= queuedMpDrain;
      queuedMpDrain = 0;
      if( stats.startX < 0 ) {
        stats.startX = 0;
      }
    }
    // The MP gain is capped at the maximum MP (stats.coins) and then cleared.
    if( queuedMpGain > 0 ) {
      stats.startX += queuedMpGain;
      queuedMpGain = 0;
      if( stats.startX > stats.coins ) {
        stats.startX = stats.coins;
      }
    }
    // Forces hit state 6 by direct assignment, so unlike setActionState the sequence is not
    // restarted.
    if( offsetX != 0 ) {
      this.actionState = 6;
    }
    // paused is set when gold minus offsetX is zero or less; for example gold 5 and offsetX 5
    // pause the unit.
    if( stats.gold - offsetX <= 0 ) {
      this.paused = true;
    } else {
      this.paused = false;
    }
    // Damage is applied once and cleared; if it reaches zero health the effect plays now, but
    // state 8 is only set on a later frame, when no damage is pending and the else branch sees
    // gold <= 0.
    if( pendingDamage > 0 ) {
      stats.gold -= pendingDamage;
      pendingDamage = 0;
      if( stats.gold < 0 ) {
        stats.gold = 0;
        RenderUtil.playEffect( ( this ), 11, 1, 1 );
      }
      if( stats.startX < 0 ) {
        stats.startX = 0;
      }
    } else {
      hitFlag = 0;
      pendingDamage = 0;
      if( stats.gold <= 0 ) {
        // Death also hides and disables the unit and zeroes both modifiers that the getters add.
        setActionState( 8 );
        RenderUtil.playEffect( ( this ), 11, 1, 1 );
        knockback = false;
        visible = false;
        enabled = false;
        damageTaken = 0;
        damageDealt = 0;
      }
      // low health below 20 percent of the maximum
      if( stats.gold <= RenderUtil.scale( stats.exp, 20 ) ) {
        this.ready = true;
      } else {
        // At idle above the low-health threshold, the idle sequence is restarted every frame.
        if( actionState == 0 ) {
          final boolean facingLeft = collided;
          setSequence( 0, ( byte ) 0 );
        }
        this.ready = false;
      }
    }
    if( solid ) {
      RenderUtil.drawShadow( g, drawX, drawY );
    }
    if( actionState == 0 ) {
      RenderUtil.drawMarker( g, this );
    }
    if( offsetX != 0 ) {
      this.actionState = 6;
    }
    // Once in death state 8, paused keeps its last value.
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
    if( this.inputLocked ) {
      return;
    }
    this.advance();
  }

  /**
   * Listed states set speed 1 for 3, 2 for 4, 3 for 7 and 8, 4 for 19 and 20, and 0 otherwise;
   * unlisted states keep the previous speed.
   */
  public final void setActionState( final int state ) {
    actionState = state;
    switch( actionState ) {
      case 0:
        if( !collided && !ready ) {
          speed = 0;
        } else {
          speed = ( 0 );
        }
        break;
      case 1:
        speed = ( 0 );
        break;
      case 2:
        speed = ( 0 );
        break;
      case 3:
        speed = 1;
        break;
      case 4:
        speed = ( 2 );
        break;
      case 6:
        if( !collided ) {
          speed = ( 0 );
        } else {
          speed = ( 0 );
        }
        break;
      case 7:
        speed = ( 3 );
        break;
      case 8:
        speed = ( 3 );
        break;
      case 9:
        speed = 0;
        break;
      case 10:
        speed = ( 0 );
        break;
      case 11:
        speed = 0;
        break;
      case 18:
        speed = 0;
        break;
      case 19:
        speed = ( 4 );
        break;
      case 20:
        speed = 4;
        break;
    }
    setSequence( speed, getMode() );
  }

  /**
   * Returns the same sum as getWidth2.
   */
  public final int getSpeed() {
    return this.stats.startY + this.damageTaken;
  }

  public final int getHeight2() {
    return this.stats.minX + this.damageDealt;
  }

  public final int getWidth2() {
    return this.stats.startY + this.damageTaken;
  }

}
