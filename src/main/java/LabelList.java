/*
 * Keeps TextLabel entries in insertion order, addressed by that index. Reads, updates and paints
 * with an index past the end do nothing or return null or 0 instead of throwing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class LabelList {
    private Vector labels = null;

    public LabelList() {
        this.labels = new Vector();
    }

    public void addLabel(String text, Font font, int x, int y, int color, int anchor) {
        this.labels.addElement(new TextLabel(text, font, x, y, color, anchor));
    }

    public void setLabelText(int index, String text) {
        if (index < this.labels.size()) {
            ((TextLabel)this.labels.elementAt(index)).setText(text);
        }

    }

    public String getLabelText(int index) {
        return index < this.labels.size() ? ((TextLabel)this.labels.elementAt(index)).getText() : null;
    }

    public int getLabelY(int index) {
        return index < this.labels.size() ? ((TextLabel)this.labels.elementAt(index)).y : 0;
    }

    /**
     * Draws at the y given here, not the label's stored y, which getLabelY returns.
     */
    public void paintLabel(Graphics g, int index, int y) {
        if (index < this.labels.size()) {
            ((TextLabel)this.labels.elementAt(index)).paint(g, y);
        }

    }

    public int getLabelCount() {
        return this.labels.size();
    }
}
