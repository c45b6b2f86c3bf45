import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the keypad image and maps touches to key codes. If the image cannot load, nothing is
 * drawn.
 */
class VirtualKeypad {
    public int top = 0;     // y-coordinate of top
    private int width;      // total width
    private int height;     // total height
    private Image image = null;

    public VirtualKeypad(int top) {
        this.top = top;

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
            g.setClip(0, 0, this.width, this.top + this.height);
            g.drawImage(this.image, 0, this.top, 20);
        }

    }

    /**
     * Three rows of 17 pixels each, starting at top. Each row is split at fixed x boundaries into
     * digit, '*', '#' or soft and direction codes. Areas with no key return 0.
     */
    public byte keyAt(int x, int y) {
        int xPos = x;
        int rel = y - this.top;

        byte BUTTON_HEIGHT = 17;

        if (rel <= BUTTON_HEIGHT) {
            if (xPos > 175) {
                return -6;
            } else if (xPos > 153) {
                return 42;
            } else if (xPos > 130) {
                return 51;
            } else if (xPos > 113) {
                return 50;
            } else if (xPos > 96) {
                return 49;
            } else {
                return (byte) (xPos > 38 ? -1 : -7);
            }
        } else if (rel <= BUTTON_HEIGHT * 2) {
            if (xPos > 170) {
                return 0;
            } else if (xPos > 153) {
                return 35;
            } else if (xPos > 130) {
                return 54;
            } else if (xPos > 113) {
                return 53;
            } else if (xPos > 96) {
                return 52;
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
            return 48;
        } else if (xPos > 130) {
            return 57;
        } else if (xPos > 113) {
            return 56;
        } else if (xPos > 96) {
            return 55;
        } else {
            return (byte) (xPos > 38 ? -2 : 0);
        }

    }
}
