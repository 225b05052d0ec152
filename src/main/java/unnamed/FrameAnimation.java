package unnamed;

import dream.GameConfig;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Short-lived effect that draws one of four frames in a line, then flags itself done.
 */
public final class FrameAnimation extends Actor implements GameConfig {

	private Image[] frames;
	public FrameAnimation(Image[] pic, int x, int y, int r, int rank, int mode) {
		super(null, null);
		this.frames = pic;
		this.centerX = x;
		this.centerY = y;
		this.radius = r;
		this.rank = rank;
		this.active = true;
		this.lifetime = 320;
		this.offsetY = -20;
		this.mode = mode;
		this.frameIndex = 0;
	}

	public final void paint(Graphics g) {
		switch(mode) {
		case 0:
			if(this.frameIndex < 4) {
				// Mode 0 draws frames diagonally down-right across a square of side radius; e.g.
				// radius 64 and a 16 wide frame give 4 copies.
				for(int i = 0; i < radius/this.frames[frameIndex].getWidth(); i++) {
					int tmpX, tmpY;
					tmpX = this.centerX-(this.radius/2);
					tmpY = this.centerY-(this.radius/2);
					Tools.drawImage(g, this.frames[this.frameIndex],
							tmpX+(i*this.frames[this.frameIndex].getWidth())-this.frames[this.frameIndex].getWidth()/2,
							tmpY+(i*this.frames[this.frameIndex].getWidth())-this.frames[this.frameIndex].getHeight()/2);
				}
			} else {
				// After the fourth frame the images are dropped and doneState is set to 11; the
				// index keeps counting.
				this.doneState = 11;
				this.frames = null;
			}
			break;
		case 1:
			if(this.frameIndex < 4) {
				// Mode 1 draws up-right from the lower-left corner, across twice the radius.
				for(int i = 0; i < 2*radius/this.frames[frameIndex].getWidth(); i++) {
					int tmpX, tmpY;
					tmpX = this.centerX-this.radius;
					tmpY = this.centerY+this.radius;
					Tools.drawImage(g, this.frames[this.frameIndex],
							tmpX+(i*this.frames[this.frameIndex].getWidth())-this.frames[this.frameIndex].getWidth()/2,
							tmpY-(i*this.frames[this.frameIndex].getWidth())-this.frames[this.frameIndex].getHeight()/2);
				}
			} else {
				this.doneState = 11;
				this.frames = null;
			}
			break;
		case 2:
			if(this.frameIndex < 4) {
				// Mode 2 draws a horizontal row centred on centerY.
				for(int i = 0; i < 2*radius/this.frames[frameIndex].getWidth(); i++) {
					int tmpX, tmpY;
					tmpX = this.centerX-this.radius;
					tmpY = this.centerY;
					Tools.drawImage(g, this.frames[this.frameIndex],
							tmpX+(i*this.frames[this.frameIndex].getWidth())-this.frames[this.frameIndex].getWidth()/2,
							tmpY-this.frames[this.frameIndex].getHeight()/2);
				}
			} else {
				this.doneState = 11;
				this.frames = null;
			}
			break;
		default:
		}
		this.frameIndex++;
	}
}
