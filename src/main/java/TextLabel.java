/*
 * Holds one drawable string with its font, position, color and anchor. The text lives in a
 * StringBuffer that setText reuses; null text draws nothing, a null font keeps the current font,
 * and a negative color keeps the current color.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TextLabel {
    private StringBuffer text = null;
    public Font font = null;
    public int x = 0;
    public int y = 0;
    public int anchor = 0;
    public int color = 0;

    public TextLabel(String text, Font font, int x, int y, int color, int anchor) {
        if (text != null) {
            this.text = new StringBuffer(text);
        }

        this.x = x;
        this.y = y;
        this.color = color;
        this.anchor = anchor;
        this.font = font;
    }

    public void setText(String text) {
        if (this.text == null) {
            this.text = new StringBuffer(text);
        } else {
            // The existing buffer is emptied and refilled rather than replaced.
            this.text.delete(0, this.text.length());
            this.text.append(text);
        }

    }

    public void paint(Graphics g, int y) {
        if (this.font != null) {
            g.setFont(this.font);
        }

        if (this.color > -1) {
            g.setColor(this.color);
        }

        if (this.text != null) {
            // The stored x is used, but y comes from the caller.
            g.drawString(this.text.toString(), this.x, y, this.anchor);
        }

    }

    public String getText() {
        return this.text != null ? this.text.toString() : null;
    }
}
