/**
 * Draws a popup made of an optional progress bar and a pre-rendered message image. show() renders
 * the message once into an off-screen image and starts or moves the bar; the message is split into
 * lines at '|' and may be led by an icon. paint() then only draws the bar and that image on each
 * call while visible. setBounds places the bar and setImagePosition places the image. setFont must
 * be called before show gets a non-null message, since measuring uses the font. setProgress moves
 * the bar, hide resets it and release drops the images.
 */
class MessageBox {
    Runtime runtime = null;

    /**
     * Bar state in thousandths of a pixel, so step sizes that don't divide the width evenly still
     * add up in integer math. progressOffset is the width not yet done, and paint draws the bar
     * only while it is above 0. progressTotal is that width right after show, with one step
     * already done.
     */
    private int progressOffset = 0;
    private int progressTotal = 0;
    private int progressStep = 0;
    /**
     * Bar rectangle from setBounds. boxWidth must be set before show gets positive steps, since
     * the step size is derived from it.
     */
    private int boxX, boxY, boxWidth, boxHeight;
    /**
     * Position and Graphics anchor that paint uses for the rendered image.
     */
    private int imageX, imageY, imageAnchor;
    private int lineSpacing = 0;
    private int duration = 0;
    private boolean visible = false;
    private boolean autoHide = true;

    private String text = null;
    private javax.microedition.lcdui.Font font = null;
    private long startTime = 0;

    private javax.microedition.lcdui.Image icon = null;
    /**
     * Rendered message or bare icon that paint draws; show keeps it when called with a null
     * message while earlier text is still set.
     */
    private javax.microedition.lcdui.Image backBuffer = null;
    private javax.microedition.lcdui.Image overlayImage = null;
    private javax.microedition.lcdui.Image cachedImage = null;

    /**
     * RGB integers as Graphics.setColor takes them; textColor also colors the bar.
     */
    private int textColor = 0;
    private int backgroundColor = 16777215;
    private int borderColor = 16711680;

    public MessageBox() {
        this.visible = false;
    }

    /**
     * Draws nothing when hidden. The filled width is boxWidth minus the undone width in pixels:
     * width 100 with offset 37500 fills 63. The image is drawn after the bar, so it covers the bar
     * where they overlap.
     */
    void paint(javax.microedition.lcdui.Graphics g) {
        if (this.visible) {
            g.setColor(this.textColor);
            if (this.progressOffset > 0) {
                g.drawRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
                g.fillRect(this.boxX, this.boxY, this.boxWidth - this.progressOffset / 1000, this.boxHeight);
            }
            if (this.backBuffer != null)
                g.drawImage(this.backBuffer, this.imageX, this.imageY, this.imageAnchor);
        }
    }

    public void setBounds(int x, int y, int width, int height) {
        this.boxX = x;
        this.boxY = y;
        this.boxWidth = width;
        this.boxHeight = height;
    }

    public void setImagePosition(int x, int y, int anchor) {
        this.imageX = x;
        this.imageY = y;
        this.imageAnchor = anchor;
    }

    public void setFont(javax.microedition.lcdui.Font value) {
        this.font = value;
    }

    public void setColors(int backgroundColor, int textColor, int borderColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.borderColor = borderColor;
    }

    public void show(String message, int steps, boolean useIcon, int durationMs) {
        // Non-positive durations become 1.
        this.duration = durationMs > 0 ? durationMs : 1;
        // A call with no steps, no message and no icon acts as hide.
        if (steps == 0 && message == null && !useIcon) {
            hide();
        } else {
            // Positive steps start a new bar with one step done: boxWidth 100 and 4 steps give a
            // step of 25000 and an offset and total of 75000, so paint fills 25 pixels.
            if (steps > 0) {
                this.progressStep = this.boxWidth * 1000 / steps;
                this.progressOffset = this.boxWidth * 1000 - this.progressStep;
                this.progressTotal = this.progressOffset;
            }
            // The icon is drawn only if one has been set.
            boolean showIcon = useIcon && this.icon != null;
            // A null message keeps the previous text, so a later show(null, ...) only moves the
            // bar and reuses the old image.
            if (message != null)
                this.text = new String(message);
            // Negative steps set the bar straight to that percent of the current total, so -40
            // leaves 40 percent done; with no total the offset stays 0 and no bar shows.
            if (steps < 0)
                setProgress(steps * -1);
            // With no text at all, the image is the bare icon or nothing.
            if (this.text == null) {
                if (showIcon)
                    this.backBuffer = this.icon;
                else
                    this.backBuffer = null;
            } else if (message != null) {
                int lineHeight = this.font.getHeight();
                int stringStart = 0;
                int stringEnd = 0;
                int x = 2;
                int y = 2;
                int width = 4;
                int height = 4;
                int padding = 4;
                int index = padding;
                // The first pass measures the lines. The buffer is the widest line plus 4 by 4
                // plus one line height per line, and the icon height replaces the line height of
                // the first line. An empty message measures no line and keeps the 4 by 4.
                while (stringEnd < this.text.length()) {
                    // With no further '|', the rest of the text is the last line.
                    stringEnd = this.text.indexOf("|", stringStart);
                    if (stringEnd < 0)
                        stringEnd = this.text.length();
                    width = this.font.stringWidth(this.text.substring(stringStart, stringEnd));
                    if (showIcon && stringStart == 0) {
                        width += this.icon.getWidth();
                        height += this.icon.getHeight() - lineHeight;
                    }
                    if (width + padding > index)
                        index = width + padding;
                    stringStart = stringEnd + 1;
                    height += lineHeight;
                }
                this.backBuffer = javax.microedition.lcdui.Image.createImage(index, height);
                javax.microedition.lcdui.Graphics g = this.backBuffer.getGraphics();
                g.setColor(this.backgroundColor);
                g.fillRect(0, 0, index, height);
                // With an icon, the first line starts to the right of it and its bottom lines up
                // with the icon's bottom. Without one, y moves down a line because drawString is
                // anchored at the text's bottom.
                if (showIcon) {
                    g.drawImage(this.icon, x, y,
                            javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
                    y += this.icon.getHeight();
                    x += this.icon.getWidth() + 1;
                } else
                    y += lineHeight;
                g.setFont(this.font);
                g.setColor(this.textColor);
                stringStart = 0;
                stringEnd = 0;
                while (stringEnd < this.text.length()) {
                    stringEnd = this.text.indexOf("|", stringStart);
                    if (stringEnd < 0)
                        stringEnd = this.text.length();
                    g.drawString(this.text.substring(stringStart, stringEnd), x, y,
                            javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.LEFT);
                    y += lineHeight;
                    stringStart = stringEnd + 1;
                    // Only the first line is shifted past the icon; later lines start at the left
                    // margin.
                    x = 2;
                }
                g = null;
            }
            // Reached on every call that doesn't hide, so a bar-only call also shows the last
            // image.
            this.visible = true;
        }
    }

    /**
     * Positive values set the percent done of the total: total 75000 and 50 give offset 37500. At
     * 100 the offset is 0 and paint draws no bar. Zero clears the offset while keeping the total.
     */
    public void setProgress(int value) {
        if (value > 0)
            this.progressOffset = this.progressTotal - this.progressTotal * value / 100;
        else if (value == 0) {
            this.progressOffset = 0;
        } else if (this.progressTotal > 0) {
            // A negative value adds its size to the percent done, capped at 100; the offset is
            // the part not done. With no total there is no bar to move.
            int percent = (this.progressTotal - this.progressOffset) * 100 / this.progressTotal + value * -1;
            if (percent > 100)
                percent = 100;
            this.progressOffset = this.progressTotal - this.progressTotal * percent / 100;
        }
    }

    /**
     * Clears the bar and text but keeps the rendered image, font and colors; the next show with a
     * message renders a new image.
     */
    public void hide() {
        this.visible = false;
        this.progressOffset = 0;
        this.progressTotal = 0;
        this.text = null;
        this.duration = 0;
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Drops every image and the icon so they can be collected. Font, colors and bounds stay, so
     * show still works afterwards, but without an icon.
     */
    public synchronized void release() {
        this.visible = false;
        this.text = null;
        this.backBuffer = null;
        this.overlayImage = null;
        this.cachedImage = null;
        this.icon = null;
    }
}
