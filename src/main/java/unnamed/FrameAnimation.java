/*
 * Draws a short effect by tiling one image along a line near (x, y) for the first four paint
 * calls, then sets action state 11 and drops the images. Each paint call both draws and advances
 * the frame index, so paint is also the clock, and the mode fixed at construction picks the line's
 * shape.
 */
package unnamed;

import dream.GameConfig;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation extends Actor implements GameConfig {

	private Image[] frames;
	private int radius;
	/**
	 * pic needs at least four images, one for each frame index 0..3; offsetY is always -20
	 * whatever the arguments.
	 */
	public FrameAnimation(Image[] pic, int x, int y, int r, int rank, int mode) {
		super(null, null);
		this.frames = pic;
		this.x = x;
		this.y = y;
		this.radius = r;
		this.rank = rank;
		this.active = true;
		this.offsetY = -20;
		setMode((byte) mode);
		this.frame = 0;
	}

	public final void paint(Graphics g) {
		switch(getMode()) {
		case 0:
			if(this.frame < 4) {
				// The copy count is radius divided by image width, rounded down. Copy i moves one
				// width right and one width down from (x - r/2, y - r/2), less half the image
				// size; e.g. r=60 and width 20 give 3 copies at offsets -30, -10 and +10.
				for(int i = 0; i < radius/this.frames[frame].getWidth(); i++) {
					int tmpX, tmpY;
					tmpX = this.x-(this.radius/2);
					tmpY = this.y-(this.radius/2);
					Tools.drawImage(g, this.frames[this.frame],
							tmpX+(i*this.frames[this.frame].getWidth())-this.frames[this.frame].getWidth()/2,
							tmpY+(i*this.frames[this.frame].getWidth())-this.frames[this.frame].getHeight()/2);
				}
			} else {
				// After the fourth frame the images are dropped and actionState is set to 11; the
				// index keeps counting.
				this.actionState = 11;
				this.frames = null;
			}
			break;
		case 1:
			if(this.frame < 4) {
				// Mode 1 starts at (x - r, y + r) and each copy moves one width right and one
				// width up, for 2r/width copies.
				for(int i = 0; i < 2*radius/this.frames[frame].getWidth(); i++) {
					int tmpX, tmpY;
					tmpX = this.x-this.radius;
					tmpY = this.y+this.radius;
					Tools.drawImage(g, this.frames[this.frame],
							tmpX+(i*this.frames[this.frame].getWidth())-this.frames[this.frame].getWidth()/2,
							tmpY-(i*this.frames[this.frame].getWidth())-this.frames[this.frame].getHeight()/2);
				}
			} else {
				this.actionState = 11;
				this.frames = null;
			}
			break;
		case 2:
			if(this.frame < 4) {
				// Mode 2 draws a horizontal row centred on y.
				for(int i = 0; i < 2*radius/this.frames[frame].getWidth(); i++) {
					int tmpX, tmpY;
					tmpX = this.x-this.radius;
					tmpY = this.y;
					Tools.drawImage(g, this.frames[this.frame],
							tmpX+(i*this.frames[this.frame].getWidth())-this.frames[this.frame].getWidth()/2,
							tmpY-this.frames[this.frame].getHeight()/2);
				}
			} else {
				this.actionState = 11;
				this.frames = null;
			}
			break;
		default:
		}
		// This also runs for modes outside 0..2, which draw nothing and never set actionState.
		this.frame++;
	}
}
