/*
 * Plays the startup logo sequence, driven entirely by paint calls: each paint clears the screen to
 * black, draws according to state, then bumps paintCount. State 0 shows the game logo until
 * paintCount passes a threshold; state 1 adds the sound prompt; state 2 draws one script row per
 * paint and writes each row's delay into game.frameDelay; state 3 restores the delay saved by the
 * constructor, drops every image reference, stops music and hands control to the title through
 * Game.currentState and game.initTitle.
 */
package dream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen {
    Game game;
    private int screenWidth;
    private int screenHeight;
    /**
     * Package-visible; paint has no branch that moves it from 1 to 2, so leaving the sound prompt
     * depends on a write from outside this class.
     */
    int state = 0;
    /**
     * Index of the next script row to draw in state 2; it is never reset, so the sequence plays
     * once.
     */
    private int frame = 0;
    private long savedFrameDelay;
    /**
     * Counts paints across all states from zero; only state 0 reads it.
     */
    private int paintCount;
    private Image logoImage;
    private Image soundAskImage;
    private Image soundYesImage;
    private Image soundNoImage;
    private Image logo51Image = null;
    private Image logo52Image = null;
    private Image bgImage = null;
    private Image[] logoImages;
    /**
     * Centre x of the three script columns on the fixed 320-pixel-wide screen.
     */
    private int[] xPositions = {60, 160, 260};
    /**
     * Vertical offsets added to 117 for ordinary images: offsets[0] of 16 draws at y 133,
     * offsets[6] of 2 at y 119.
     */
    private int[] offsets = {16, 14, 5, 1, -3, -2, 2};
    /**
     * Selectors for image 5 in the script: 18 draws logo51, 15 draws logoImages[5], -2 draws
     * logo52, and 0 matches no branch, so that column shows nothing for the row.
     */
    private int[] codes = {18, 15, -2, 0};
    // Each row: three (image index, y offset or code) pairs, then the frame delay
    private int[][] script = {
        {2, offsets[6], 0, offsets[6], 1, offsets[6], 500},
        {2, offsets[2], 0, offsets[2], 1, offsets[2], 40},
        {2, offsets[1], 0, offsets[1], 1, offsets[1], 40},
        {2, offsets[0], 0, offsets[0], 1, offsets[0], 40},
        {-1, codes[0], -1, codes[0], -1, codes[0], 40},
        {-1, codes[0], 5, codes[0], -1, codes[0], 40},
        {-1, codes[0], 5, codes[1], -1, codes[0], 40},
        {-1, codes[0], 5, codes[2], -1, codes[0], 40},
        {-1, codes[0], 5, codes[3], -1, codes[0], 40},
        {-1, codes[0], 5, codes[0], -1, codes[0], 40},
        {-1, codes[0], 5, codes[1], 5, codes[0], 40},
        {-1, codes[0], 5, codes[2], 5, codes[1], 40},
        {5, codes[0], 5, codes[3], 5, codes[2], 40},
        {5, codes[1], 5, codes[0], 5, codes[3], 40},
        {5, codes[2], 5, codes[1], 5, codes[0], 40},
        {5, codes[3], 5, codes[2], 5, codes[1], 40},
        {5, codes[0], 5, codes[3], 5, codes[2], 40},
        {5, codes[1], 5, codes[0], 5, codes[3], 40},
        {5, codes[2], 2, offsets[0], 5, codes[0], 40},
        {5, codes[3], 2, offsets[1], 5, codes[1], 40},
        {5, codes[0], 2, offsets[2], 5, codes[2], 40},
        {5, codes[1], 2, offsets[3], 5, codes[3], 40},
        {5, codes[2], 2, offsets[4], 5, codes[0], 40},
        {5, codes[3], 2, offsets[5], 5, codes[1], 40},
        {3, offsets[0], 2, offsets[6], 5, codes[2], 40},
        {3, offsets[1], 2, offsets[6], 5, codes[3], 40},
        {3, offsets[2], 2, offsets[6], 5, codes[0], 40},
        {3, offsets[3], 2, offsets[6], 5, codes[1], 40},
        {3, offsets[4], 2, offsets[6], 5, codes[2], 40},
        {3, offsets[5], 2, offsets[6], 5, codes[3], 40},
        {4, offsets[0], 2, offsets[6], 3, offsets[6], 40},
        {4, offsets[1], 2, offsets[6], 3, offsets[6], 40},
        {4, offsets[2], 2, offsets[6], 3, offsets[6], 40},
        {4, offsets[6], 2, offsets[6], 3, offsets[6], 2000}
    };
    /**
     * The screen size is fixed at 320 by 240 whatever width and height are passed.
     */
    public LogoScreen(Game game, int width, int height) {
        int[] altOffsets = {16, 12, 2, -8, -12};
        this.game = game;
        this.screenWidth = 320;
        this.screenHeight = 240;
        // The game's current delay is saved before forcing 40 so that state 3 can put it back when
        // the sequence ends.
        this.savedFrameDelay = this.game.frameDelay;
        this.game.frameDelay = 40L;
        this.loadImages();
    }

    public final void paint(Graphics g) {

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        switch(this.state) {
        case 0:
            g.drawImage(this.logoImage, this.screenWidth / 2, 71,
                    Graphics.HCENTER | Graphics.VCENTER);
            // The second image sits below the logo at y = height / 4 + logo height - 32, which is
            // 60 + h - 32 on the 240-high screen.
            g.drawImage(this.logoImages[2], this.screenWidth / 2,
                    this.screenHeight / 4 + this.logoImage.getHeight() - 32,
                    Graphics.HCENTER | Graphics.VCENTER);
            // The paint count rises once per paint, so state 0 lasts 26 paints before the sound
            // prompt appears.
            if(this.paintCount > 25) {
                ++this.state;
            }
            break;
        // Redraws the state 0 images and adds the sound question with its two answer images
        // anchored at the bottom-left and bottom-right corners.
        case 1:
            g.drawImage(this.logoImage, this.screenWidth / 2, 71,
                    Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(this.logoImages[2], this.screenWidth / 2,
                    this.screenHeight / 4 + this.logoImage.getHeight() - 32,
                    Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(this.soundAskImage, 0, this.screenHeight + 10,
                    Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(this.soundYesImage, 10, this.screenHeight - 3,
                    Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(this.soundNoImage, this.screenWidth - 10,
                    this.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
            break;
        case 2:
            g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            g.drawImage(this.bgImage, 0, 0, 0);

            for(int column = 0; column < 3; ++column) {
                // column << 1 is the image slot of that column's pair and the next index its
                // offset or code; an image index of -1 leaves the column empty for this row.
                if(this.script[this.frame][column << 1] != -1) {
                    int x = this.xPositions[column];
                    // Images 3 and 4 ignore their column and take the left and right positions:
                    // the row {4, 16, 2, 2, 3, 2} puts image 4 at x 260, image 2 at 160 and image
                    // 3 at 60.
                    if(this.script[this.frame][column << 1] == 3) {
                        x = this.xPositions[0];
                    } else if(this.script[this.frame][column << 1] == 4) {
                        x = this.xPositions[2];
                    }

                    if(this.script[this.frame][column << 1] == 5) {
                        // Shifts logo51 one pixel left when it appears in the middle or right
                        // column.
                        int[] xAdjust = {0, -1, -1};
                        if(this.script[this.frame][(column << 1) + 1] ==
                                this.codes[0]) {
                            g.drawImage(this.logo51Image, x + xAdjust[column],
                                    90,
                                    Graphics.TOP | Graphics.HCENTER);
                        } else if(this.script[this.frame][(column << 1) + 1] ==
                                  this.codes[1]) {
                            g.drawImage(this.logoImages[this.script[this.frame]
                                                        [column << 1]], x, 117,
                                    Graphics.HCENTER | Graphics.VCENTER);
                        } else if(this.script[this.frame][(column << 1) + 1] ==
                                  this.codes[2]) {
                            g.drawImage(this.logo52Image, x, 89,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                    } else {
                        g.drawImage(this.logoImages[this.script[this.frame]
                                                    [column << 1]], x,
                                this.script[this.frame][(column << 1) + 1] +
                                117,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }

            // game.frameDelay takes column 6 of the row just drawn: 500 for the first row, 40 for
            // the middle rows and 2000 for the last.
            this.game.frameDelay = this.script[this.frame][6];
            ++this.frame;
            // After the 34th row the state moves to 3; frame stays past the end, so re-entering
            // state 2 would index beyond the table.
            if(this.frame >= this.script.length) {
                ++this.state;
            }
            break;
        case 3:
            // Clearing the image fields lets the images be collected once the logo screen is left.
            this.game.frameDelay = this.savedFrameDelay;
            this.logoImage = null;
            this.soundAskImage = null;
            this.soundYesImage = null;
            this.soundNoImage = null;
            this.bgImage = null;
            this.logoImages = null;
            this.logo51Image = null;
            this.logo52Image = null;
            Game.stopMusic();
            Game.currentState = 2;
            this.game.initTitle();
            break;
        default:
            break;
        }

        // Incremented in every state, after the switch has run.
        ++this.paintCount;
    }

    /**
     * All loads share one try block, so a failed load prints its trace and leaves that image and
     * every later one null; logo0 to logo5 fill logoImages by index.
     */
    private void loadImages() {
        try {
            this.logoImage = Image.createImage("/logo/gameLogo.png");
            this.soundAskImage = Image.createImage("/logo/soundAsk2.png");
            this.soundYesImage = Image.createImage("/logo/soundAskYes.png");
            this.soundNoImage = Image.createImage("/logo/soundAskNo.png");
            this.bgImage = Image.createImage("/logo/bg.png");
            this.logoImages = new Image[6];

            for(int i = 0; i < this.logoImages.length; ++i) {
                this.logoImages[i] =
                    Image.createImage("/logo/logo" + i + ".png");
            }

            this.logo51Image = Image.createImage("/logo/logo51.png");
            this.logo52Image = Image.createImage("/logo/logo52.png");
        } catch(Exception e) {
            e.printStackTrace();
        }

        this.state = 0;
    }
}
