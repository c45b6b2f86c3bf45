/*
 * Draws a keypad image below a given top edge and turns a touch point into a key code. keyAt
 * splits the area into three 17-pixel rows and picks a key from x thresholds, returning Canvas key
 * codes for the number, star and pound keys, small negative codes elsewhere, and 0 for unused
 * areas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class VirtualKeypad {
    public int top = 0;     // y-coordinate of top
    private int width;      // total width
    private int height;     // total height
    private Image image = null;

    public VirtualKeypad(int top) {
        this.top = top;

        // If the image cannot be loaded it stays null, paint draws nothing, and width and height
        // stay 0.
        try {
            this.image = Image.createImage("/vKeyPad.png");
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
        } catch (Exception e) {
            this.image = null;
        }

    }

    public void paint(Graphics g) {
        if (this.image != null) {
            // The clip runs from the top of the screen down to the bottom of the keypad.
            g.setClip(0, 0, this.width, this.top + this.height);
            g.drawImage(this.image, 0, this.top, Graphics.TOP | Graphics.LEFT);
        }

    }

    public byte keyAt(int x, int y) {
        int xPos = x;
        int rel = y - this.top;

        byte BUTTON_HEIGHT = 17;

        // A point above top gives a negative offset and lands in the first row; anything below two
        // rows lands in the third. Example: x 120 at 20 pixels below top is second row, past 113,
        // so KEY_NUM5.
        if (rel <= BUTTON_HEIGHT) {
            if (xPos > 175) {
                // -6 and -7 are the codes MainCanvas2.keyPressed treats as command keys.
                return -6;
            } else if (xPos > 153) {
                return Canvas.KEY_STAR;
            } else if (xPos > 130) {
                return Canvas.KEY_NUM3;
            } else if (xPos > 113) {
                return Canvas.KEY_NUM2;
            } else if (xPos > 96) {
                return Canvas.KEY_NUM1;
            } else {
                return (byte) (xPos > 38 ? -1 : -7);
            }
        } else if (rel <= BUTTON_HEIGHT * 2) {
            if (xPos > 170) {
                return 0;
            } else if (xPos > 153) {
                return Canvas.KEY_POUND;
            } else if (xPos > 130) {
                return Canvas.KEY_NUM6;
            } else if (xPos > 113) {
                return Canvas.KEY_NUM5;
            } else if (xPos > 96) {
                return Canvas.KEY_NUM4;
            } else if (xPos > 72) {
                return -4;
            } else if (xPos > 55) {
                return -5;
            } else {
                return (byte) (xPos > 38 ? -3 : 0);
            }
        } else if (xPos > 170) {
            return 0;
        } else if (xPos > 153) {
            return Canvas.KEY_NUM0;
        } else if (xPos > 130) {
            return Canvas.KEY_NUM9;
        } else if (xPos > 113) {
            return Canvas.KEY_NUM8;
        } else if (xPos > 96) {
            return Canvas.KEY_NUM7;
        } else {
            return (byte) (xPos > 38 ? -2 : 0);
        }

    }
}
