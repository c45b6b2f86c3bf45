/*
 * Shows a scrolling menu on a supplied Canvas. A background thread repaints the canvas every 100
 * ms while it is shown. paint draws the background, then either the popup message or the item
 * list, then an overlay on flip phones. Commands are sorted by type into a left soft command, a
 * right soft command, or list items keyed by priority. Key presses and command events become a
 * pending action code, which handleAction applies to the selection or forwards to the midlet.
 * updateLayout recomputes the layout fields whenever the title, title position or items change.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuScreen implements Runnable
{
    /**
     * Doubles as the loop flag in run: once it is null the loop exits.
     */
    Thread redrawThread = null;

    private sgMIDlet midlet;

    public Canvas canvas = null;

    private MessageBox popup = null;

    Image background = null;

    private boolean listVisible = false, destroyed = false;

    private int selectedIndex = 0, listTop, textX, titleY,
        backgroundColor, titleColor, textColor, selectedTextColor,
        highlightColor, itemHeight, visibleCount, titleAnchor;

    private int screenWidth = 0, screenHeight = 0; // Canvas/screen dimensions

    private short pageId = 0;

    /**
     * Cast to byte this is -1, the "no action" value that handleAction restores after each event.
     */
    private byte pendingAction = (byte)0xff;

    private Vector items = null;

    private Command leftCommand = null, rightCommand = null;

    private Font itemFont, titleFont;

    private String title = null;

    public VirtualKeypad overlay = null;

    public MenuScreen(sgMIDlet midlet, Canvas canvas)
    {
        this.canvas = canvas;
        this.midlet = midlet;

        // The thread is created here but started only at the end, after the popup and overlay that
        // paint uses exist.
        redrawThread = new Thread(this);

        screenWidth = this.midlet.screenWidth;
        screenHeight = this.midlet.screenHeight;

        textColor = 0xFFFFFF;
        selectedTextColor = 0xFFCC00;
        highlightColor = 0x006699;
        backgroundColor = 0x006699;
        titleColor = 0xffff00;
        titleY = 8;
        titleAnchor = Graphics.HCENTER;

        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
            Font.SIZE_MEDIUM);
        itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Must follow the font lookups because updateLayout reads both fonts; title is still null,
        // so listTop equals titleY.
        updateLayout();

        items = new Vector();

        popup = new MessageBox();
        // Centred horizontally; on a 176-pixel-wide screen the box starts at x = 68.
        popup.setBounds(screenWidth / 2 - 20, screenHeight - 8, 40, 5);
        popup.setImagePosition(screenWidth / 2, screenHeight / 2,
            Graphics.HCENTER | Graphics.VCENTER);

        popup.setFont(itemFont);
        popup.setColors(textColor, backgroundColor, selectedTextColor);

        overlay = new VirtualKeypad(midlet.screenHeight);

        redrawThread.start();
    }

    public void run()
    {
        while (redrawThread != null)
        {
            // Any exception, including an interrupted sleep, is swallowed so the loop keeps
            // running until destroyed is seen.
            try
            {
                // Sleep
                Thread.sleep(100);

                // Quick check to see if we've been destroyed yet
                if (destroyed)
                {
                    redrawThread = null;
                }

                // Skips repainting while another displayable is current.
                if (redrawThread != null && canvas.isShown())
                {
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
            }
            catch(Exception ignored) { }
        }
    }

    void paint(Graphics g)
    {
        // Don't do anything if we've been destroyed
        if (destroyed)
        {
            return;
        }

        if (background == null)
        {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        else
        {
            GraphicsUtil.tileImage(g, background, 0, 0, canvas.getWidth(),
                canvas.getHeight());
        }

        // A visible popup replaces the list entirely rather than drawing over it.
        if (popup.isVisible())
        {
            popup.paint(g);
        }
        else if (listVisible)
        {
            drawList(g);
        }

        if (midlet.isFlipPhone)
        {
            overlay.paint(g);
        }
    }

    private void drawList(Graphics g)
    {
        int top, index, scrollOffset = 0, startX = 10;

        top = listTop;

        // Scrolls only once the selection passes visibleCount. With visibleCount 10, selectedIndex
        // 12 and itemHeight 14, rows shift up by 28 pixels. Selecting index visibleCount itself
        // causes no scroll; the clip below is one row taller so that row still shows.
        if (selectedIndex > visibleCount)
        {
            scrollOffset = itemHeight * (selectedIndex - visibleCount);
        }

        if (title != null)
        {
            g.setFont(titleFont);
            g.setColor(titleColor);
            g.drawString(title, textX, titleY, Graphics.TOP | titleAnchor);
        }

        g.setFont(itemFont);

        g.setColor(textColor);

        // Clip to the list area, one row taller than the visible count
        g.setClip(0, listTop, screenWidth, itemHeight * (visibleCount + 1));

        // Every item is drawn; the clip hides rows scrolled above or below the list area.
        for (index = 0; index < items.size(); index++)
        {
            if (index == selectedIndex)
            {
                g.setColor(highlightColor);
                g.fillRect(startX, top+(index * itemHeight) - scrollOffset,
                    screenWidth - (startX * 2), itemHeight);
                g.setColor(selectedTextColor);
            }
            else
            {
                g.setColor(textColor);
            }

            g.drawString(((CodedText)(items.elementAt(index))).getText(), textX,
                listTop + (index * itemHeight) - scrollOffset,
                Graphics.TOP | titleAnchor);
        }

        // Restore clip to the entire canvas.
        g.setClip(0, 0, screenWidth, screenHeight);

        // With a full canvas no soft labels are drawn by the system, so they are painted here at
        // the bottom edge.
        if (midlet.fullCanvasFlag)
        {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_SMALL));

            g.setColor(selectedTextColor);

            int x = 2;

            if (midlet.softLabelAnchor == Graphics.RIGHT)
            {
                x = screenWidth - 2;
            }
            else if (midlet.softLabelAnchor == Graphics.HCENTER)
            {
                x = screenWidth / 2;
            }

            // On special devices only the right command's label is shown, placed by
            // softLabelAnchor.
            if (midlet.specialDevice && rightCommand != null)
            {
                g.drawString(rightCommand.getLabel(), x, screenHeight - 1,
                    Graphics.BOTTOM | midlet.softLabelAnchor);
            }
            else
            {
                if (leftCommand != null)
                {
                    g.drawString(leftCommand.getLabel(), 2, screenHeight - 1,
                        Graphics.BOTTOM | Graphics.LEFT);
                }

                if (rightCommand != null)
                {
                    if (leftCommand != null)
                    {
                        g.drawString(rightCommand.getLabel(),
                            screenWidth - 2, screenHeight - 1,
                            Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    else
                    {
                        g.drawString(rightCommand.getLabel(), x,
                            screenHeight - 1,
                            Graphics.BOTTOM | midlet.softLabelAnchor);
                    }
                }
            }
        }
    }

    public boolean showMessage(String text, int animation, int type)
    {
        // Passing null text with zero animation and type hides the popup; type 1 is passed as true
        // for the third show argument.
        if (text == null && animation == 0 && type == 0)
        {
            popup.hide();
        }
        else
        {
            popup.show(text, animation, type == 1, type);
        }

        canvas.repaint();
        canvas.serviceRepaints();

        // Always returns true.
        return true;
    }

    /**
     * Keeps the title and both soft commands; only the items and selection are cleared.
     */
    public void reset()
    {
        listVisible = false;
        selectedIndex = 0;
        if (items != null)
        {
            items.removeAllElements();
        }

        updateLayout();
    }

    public void addCommand(Command cmd)
    {
        registerCommand(cmd);
    }

    public void removeCommand(Command cmd)
    {
        if (cmd == leftCommand)
        {
            leftCommand = null;
        }
        else if (cmd == rightCommand)
        {
            rightCommand = null;
        }
    }

    /**
     * A later command of the same type replaces the earlier one. Other command types become list
     * items whose code is the priority truncated to short.
     */
    public void registerCommand(Command cmd)
    {
        if (cmd.getCommandType() == Command.SCREEN)
        {
            rightCommand = cmd;
        }
        else if (cmd.getCommandType() == Command.BACK ||
            cmd.getCommandType() == Command.EXIT)
        {
            leftCommand = cmd;
        }
        else
        {
            addItem(cmd.getLabel(), (short)cmd.getPriority());
        }
    }

    public void addItem(String arg, short code)
    {
        // The list is marked visible as soon as it has at least one item.
        listVisible = false;
        items.addElement(new CodedText(arg, code));
        listVisible = true;
        updateLayout();
    }

    private void updateLayout()
    {
        itemHeight = itemFont.getHeight();

        if (title != null)
        {
            listTop = titleY + titleFont.getHeight() + 1;
        }
        else
        {
            listTop = titleY;
        }

        // Each row counts one spare pixel. For example screenHeight 208, listTop 8 and itemHeight
        // 15 give 200 / 16 = 12, or 11 on a full canvas, where the last row is left for the soft
        // labels.
        visibleCount = (screenHeight - listTop) / (itemHeight + 1);

        if (midlet.fullCanvasFlag)
        {
            visibleCount--;
        }

        // Centred titles and items use the screen's midpoint; otherwise they start 2 pixels from
        // the left.
        textX = (titleAnchor == Graphics.HCENTER) ? screenWidth / 2 : 2;
    }

    public void setTitlePosition(int y, int anchor)
    {
        // A negative y selects the default top offset of 5.
        if (y < 0)
        {
            titleY = 5;
        }
        else
        {
            titleY = y;
        }
        titleAnchor = anchor;
        updateLayout();
    }

    /**
     * Returns -1 when there are no items, and that code is what a select then forwards to the
     * midlet.
     */
    private short getSelectedCode()
    {
        if (items.size() > 0)
        {
            return ((CodedText)items.elementAt(selectedIndex)).code;
        }

        return -1;
    }

    /**
     * Location 4 means the right soft command; any other value returns the left one.
     */
    public Command getCommand(int loc)
    {
        if (loc == 4)
        {
            return rightCommand;
        }
        else
        {
            return leftCommand;
        }
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public void setSelectedIndex(int arg)
    {
        // Clamps only from above: an empty list yields -1 and negative arguments pass through
        // unchanged.
        selectedIndex = (arg < items.size()) ? arg : items.size() - 1;
    }

    public void setPageId(short arg)
    {
        pageId = arg;
    }

    public short getPageId()
    {
        return pageId;
    }

    /**
     * Action codes are 5 select, -2 left command, 8 down and 2 up. While the popup is visible
     * every action is ignored, but pendingAction is still reset.
     */
    private void handleAction()
    {
        if (!popup.isVisible())
        {
            if (pendingAction == 5) // select
            {
                midlet.handleAction(getSelectedCode(), canvas);
            }
            else if (pendingAction == -2) // left command
            {
                if (leftCommand != null)
                {
                    midlet.commandAction(leftCommand, canvas);
                }
            }
            else if (pendingAction == 8) // down
            {
                // Down wraps around: with 3 items, index 2 goes to 0. On an empty list up sets -1
                // and down sets 0.
                if (selectedIndex >= items.size() - 1)
                {
                    selectedIndex = 0;
                }
                else
                {
                    selectedIndex++;
                }
            }
            else if (pendingAction == 2) // up
            {
                if (selectedIndex <= 0)
                {
                    selectedIndex = items.size() - 1;
                }
                else
                {
                    selectedIndex--;
                }
            }
        }

        pendingAction = (byte)0xff;
        canvas.repaint();
    }

    public void setTitle(String arg)
    {
        // Layout must be recomputed because a title pushes listTop below the title font height.
        title = new String(arg);
        updateLayout();
    }

    public void setBackground(String name)
    {
        try
        {
            if (name != null)
            {
                background = Image.createImage(name);
            }
            else
            {
                background = null;
            }
        }
        catch (Exception ignored) { background = null; }
    }

    protected void keyPressed(int keyCode)
    {
        if (destroyed || popup == null)
        {
            return;
        }

        // Turns the raw key and its game action into one of the action codes above.
        pendingAction = GraphicsUtil.keyToIndex(keyCode,
            canvas.getGameAction(keyCode), midlet.useGameActions);

        handleAction();
    }

    protected void keyReleased(int keyCode) { }

    /**
     * The right command acts as select and the left command as its own action; other commands fall
     * through and only reset the pending action.
     */
    public void commandAction(Command c, Displayable d)
    {
        if (destroyed || popup == null)
        {
            return;
        }

        if (c == leftCommand)
        {
            pendingAction = -2;
        }
        else if (c == rightCommand)
        {
            pendingAction = 5;
        }

        handleAction();
    }

    /**
     * After this, paint returns immediately and key and command events are dropped because popup
     * is null.
     */
    public synchronized void destroy()
    {
        // Set the flag and tell anything waiting to pick up that we've been
        // destroyed.
        destroyed = true;
        synchronized (this) { notify(); }

        listVisible = false;
        // Must run before the fonts are cleared, since reset calls updateLayout, which reads
        // itemFont.
        reset();
        items = null;
        background = null;
        leftCommand = null;
        rightCommand = null;
        itemFont = null;
        titleFont = null;
        title = null;

        popup.hide();
        popup.release();
        popup = null;
    }
}
