/*
 * Runs a background thread that ticks every tickDelay milliseconds. Each tick advances an
 * animation frame counter, and once per wall-clock second it also runs a countdown and a check for
 * pending work; paintScreen draws the current stage on the shared canvas from that state. Stage 0
 * cycles through logo screens into a blinking title, stage 3 shows help pages parsed from a
 * per-language text resource, and stage 4 shows one image. setStage picks the stage and its
 * images; for stage 3 it only marks the load as pending, and the next second tick runs
 * loadHelpPages, which fills the page list and reports progress through setProgress.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// draws the intro logos, the title screen and the help pages on a shared canvas
class SplashScreen implements Runnable {

    /**
     * Setting this to null ends the run loop and makes handleKey and forwardCommand ignore input.
     */
    Thread    thread = null;

    private Image   backgroundImage     = null;
    private Image   logoMax             = null;
    private Image   logoGame            = null;
    private Vector  pages               = null;
    /**
     * Frames per intro segment; at the 100 ms tick one segment lasts about three seconds.
     */
    private final int frameLimit        = 30;
    private sgMIDlet  midlet;
    private int     stage;
    private int     tickDelay;
    private int     frame;
    /**
     * Frame count after which advanceFrame wraps back to 1; zero stops frame advance altogether.
     */
    private int     loopFrames;
    /**
     * 1-based index of the help page shown, kept within 1..pageCount by advanceCursor.
     */
    private int     pageIndex;
    private int     pageCount;
    /**
     * Progress scale that runs down from 40000 toward 0 in steps of timeStep; paintScreen draws a
     * bar only while it is above 0.
     */
    private int     timeLeft            = 0;
    private int     timeStep            = 0;
    /**
     * Values 8 or 6 and 2 or 4 page through help, and 5 advances the midlet.
     */
    private byte    action              = 8; // user input
    /**
     * Stage whose loading waits for the next second tick; only 3 makes finishPending do work.
     */
    private byte    pendingStage        = 0;
    /**
     * 0 shows the go prompt and its soft label. A negative value hides the soft label and shows
     * statusText. A positive value shows statusText and counts down once per second, passing from
     * 1 straight to -1.
     */
    private int     goState;
    private boolean running            = true;
    /**
     * While true, frames do not advance, paintScreen shows only the game logo and status text, and
     * keys and commands are ignored.
     */
    private boolean loading            = true;
    private DizLoader  resources;
    Canvas    canvas;
    private String  statusText          = null;
    /**
     * 0 stops the second ticks, 1 asks the next tick to run finishPending, and any other value is
     * the last second seen since the epoch.
     */
    private long    lastTick            = 0;
    public  VirtualKeypad  overlay      = null;
    private int     fillColor;
    private int     textColor;
    private int     accentColor;
    private int     bgColor;

    /**
     * The status text comes from the resources when they are given, otherwise from a fixed
     * fallback; the thread is started last, after every field that run and paintScreen read is
     * set.
     */
    public SplashScreen (sgMIDlet midlet, DizLoader resources, Canvas canvas,
            int bgColor, int fillColor, int textColor, 
            int accentColor ) {

        if( resources != null ) {
            this.resources = resources;
            statusText = new String( resources.getEntry(DizLoader.ENTRY_LOADING) );
        }
        else{
            statusText = new String("Kuting ...");
        }
        this.canvas      = canvas;      // must set before starting thread
        thread           = new Thread(this);
        this.goState     = 0;
        this.stage       = 0;
        this.frame       = 1;
        this.loopFrames  = 2;
        this.tickDelay   = 100;
        this.midlet      = midlet;
        this.bgColor     = bgColor;
        this.fillColor   = fillColor;
        this.textColor   = textColor;
        this.accentColor = accentColor;
        // The overlay starts at the midlet's current screen height; paintScreen and setStage move
        // its top as the size changes.
        this.overlay     = new VirtualKeypad( midlet.screenHeight );
        thread.start();
    }
    /**
     * Exceptions inside the loop are swallowed, so a failing tick never ends the thread; only
     * dispose does.
     */
    public void run() {
        while (thread != null) {
            try {
                Thread.sleep(tickDelay);
                // Frames advance only while the canvas is visible, the screen is not paused,
                // animation is on and nothing is loading.
                if ( canvas.isShown() && running &&
                     loopFrames > 0 && !loading ) {
                    advanceFrame();
                }
                // Called about every 100 ms, but tickSecond does work only when the second
                // changes.
                if (lastTick > 0)
                    tickSecond(1000);
            } catch (Exception e) {
            }
        }
    }
    /**
     * With interval 1000 the body runs once per new second. The sentinel 1 never equals a real
     * second, so the first tick after setStage or setPendingStage always enters the body and runs
     * finishPending.
     */
    private void tickSecond(int interval) {
        if (lastTick != System.currentTimeMillis()/interval) {
            if (lastTick == 1)
                finishPending();
            // finishPending leaves 0 once the help pages are read, which stops the ticks.
            if (lastTick != 0)
                lastTick = System.currentTimeMillis()/interval;
            // A positive goState drops by one each second; from 1 it jumps to -1 rather than 0, so
            // the countdown ends with the soft label hidden and statusText shown.
            if (goState > 0) {
                goState = goState==1 ? -1 : goState-1;
            }
            if (timeLeft > 0)
                if ( (timeLeft-=timeStep) <= 0)
                    timeLeft = 0;
        }
    }
    /**
     * Draws nothing unless the canvas is visible and the screen running. It first records the
     * canvas size in the midlet and moves the overlay top to the new screen height, so all drawing
     * below uses current dimensions.
     */
    protected void paintScreen(Graphics g) {
        final Font SMALL_FONT = Font.getFont(Font.FACE_PROPORTIONAL,
                                           Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        final Font LARGE_FONT = Font.getFont(Font.FACE_PROPORTIONAL,
                                    Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        if (canvas.isShown() && running) {
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight() );
            midlet.setScreenSize( canvas.getWidth(), canvas.getHeight() );
            overlay.top = midlet.screenHeight;
            if( loading ) {
                g.setColor( 0x000000);
                g.fillRect( 0, 0,
                    canvas.getWidth(), canvas.getHeight() );
                drawCentered( g, logoGame, false );
                g.setColor( 0xffffff );
                g.setFont( SMALL_FONT );
                g.drawString( statusText, canvas.getWidth()/2,
                             canvas.getHeight() - 10,
                             Graphics.HCENTER | Graphics.BOTTOM );
            }
            else{
            switch (stage) {
                case 0:
                    // Painting pulls frame up to at least frameLimit, so frames 1 to 29 never
                    // show. With frameLimit 30: frames 30-59 show the first logo, 60-89 the text
                    // screen, 90-149 the background with the game logo, and 150 onward the title.
                    if( frame < frameLimit)
                        frame = frameLimit;
                    if ( frame >= frameLimit && frame < frameLimit*2) {
                        g.setColor( 0x000000);
                        g.fillRect( 0, 0,
                                midlet.screenWidth, midlet.screenHeight );
                        drawCentered( g, logoMax, false );
                        g.setColor( 0xffffff );
                        g.setFont( SMALL_FONT );
                        g.drawString( "www.mobilegames.example", midlet.screenWidth/2,
                                 midlet.screenHeight - 10,
                                 Graphics.HCENTER | Graphics.BOTTOM );
                    }
                    else if ( frame >= frameLimit*2 && frame < frameLimit*3) {
                        g.setColor( 0x000000);
                        g.fillRect( 0, 0,
                                    midlet.screenWidth, midlet.screenHeight );
                        g.setColor( 0xffffff );
                        g.setFont( LARGE_FONT );
                        g.drawString( "NAMOYISH ETADI", midlet.screenWidth/2,
                                 midlet.screenHeight/2 - SMALL_FONT.getHeight()/2,
                                 Graphics.HCENTER | Graphics.TOP );
                        g.setFont( SMALL_FONT );
                        g.drawString( "www.mobilegames.example", midlet.screenWidth/2,
                                 midlet.screenHeight-10,
                                 Graphics.HCENTER | Graphics.BOTTOM );
                    }
                    else if ( frame >= frameLimit*3 && frame < frameLimit*5) {
                        g.setColor( bgColor );
                        g.fillRect( 0, 0,
                                    midlet.screenWidth, midlet.screenHeight );
                        drawCentered(g, backgroundImage, true);
                        drawCentered(g, logoGame, false);
                    }
                    else if ( frame >= frameLimit*5) {
                        g.setColor( bgColor );
                        g.fillRect( 0, 0,
                                    midlet.screenWidth, midlet.screenHeight );
                        drawCentered(g, backgroundImage, true);
                        g.setFont( SMALL_FONT );
                        g.setColor( textColor );
                        g.drawString(
                                    "versiyasi " + "1.2",
                                    midlet.screenWidth/2, 10,
                                    Graphics.HCENTER | Graphics.TOP );
                        g.setFont( LARGE_FONT );
                        // Colour alternates with frame parity, so the prompt blinks once per tick.
                        if (frame%2 == 0)
                            g.setColor( textColor );
                        else
                            g.setColor( accentColor );
                        // goState 0 shows the fixed prompt; any other value shows statusText in
                        // its place.
                        if ( goState == 0)
                            g.drawString(
                                        "PRESS [GO!]", midlet.screenWidth/2,
                                        midlet.screenHeight/2 - SMALL_FONT.getHeight()/2,
                                        Graphics.HCENTER | Graphics.TOP );
                        else
                            g.drawString( statusText, midlet.screenWidth/2,
                                    midlet.screenHeight/2 - SMALL_FONT.getHeight()/2,
                                    Graphics.HCENTER | Graphics.TOP );
                        g.setColor( textColor );
                        g.setFont( SMALL_FONT );
                        g.drawString( "www.mobilegames.example", midlet.screenWidth/2,
                                    midlet.screenHeight - 15,
                                    Graphics.HCENTER | Graphics.BOTTOM );
                    }
                    break;
                case 3:
                    g.setColor( bgColor );
                    g.fillRect( 0, 0,
                                midlet.screenWidth, midlet.screenHeight );
                    drawCentered(g, backgroundImage, true);
                    int lastY = 1;
                    // pageIndex is 1-based while the Vector is 0-based, hence pageIndex-1. Label
                    // heights add up to each label's baseline. With no pages nothing is drawn.
                    for (int select = 0; pageCount > 0 && select < ((LabelList)pages.elementAt
                            (pageIndex-1)).getLabelCount(); select++ ) {
                        lastY += ((LabelList)pages.elementAt(pageIndex-1)).getLabelY(
                                                                    select);
                        {
                            ((LabelList)pages.elementAt(pageIndex-1)).paintLabel(g, select, lastY);
                        }
                    }
                    g.setFont(Font.getFont(
                                        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.setColor( accentColor );
                    // With a centered soft label the counter sits at a quarter of the width (60 on
                    // a 240-pixel screen), leaving the bottom center to the label; otherwise it is
                    // centered.
                    g.drawString( pageIndex + "/" + pageCount,
                              midlet.softLabelAnchor == Graphics.HCENTER
                                 ? midlet.screenWidth/4 : midlet.screenWidth/2,
                                     midlet.screenHeight - 1,
                                     Graphics.HCENTER | Graphics.BOTTOM );
                    break;
                case 4:
                    g.setColor( 0x000000);
                    g.fillRect(0, 0, midlet.screenWidth, midlet.screenHeight);
                    drawCentered( g, logoGame, false);
                    break;
                default:
                    break;
            }
            // The soft label is drawn only in full-canvas mode and while goState is not negative,
            // so setProgress(-1, ...) hides it during help loading.
            if( midlet.fullCanvasFlag && goState >= 0 ) {
                g.setFont( Font.getFont(
                        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor( 0x00ffff00 );
                int labelX, labelAnchor;
                if( midlet.softLabelAnchor == Graphics.HCENTER ) {
                    labelX = midlet.screenWidth/2;
                    labelAnchor = Graphics.HCENTER | Graphics.BOTTOM;
                }
                else if( midlet.softLabelAnchor == Graphics.LEFT) {
                    labelX = 2; labelAnchor = Graphics.BOTTOM | Graphics.LEFT;
                }
                else {
                    labelX = midlet.screenWidth - 2;
                    labelAnchor = Graphics.BOTTOM | Graphics.RIGHT;
                }
                if( goState == 0)
                    g.drawString("KEYINGI!", labelX,
                        midlet.screenHeight - 1, labelAnchor);
                else
                    g.drawString(statusText,
                        labelX, midlet.screenHeight - 1, labelAnchor);
            }
            }
            // Fill width is 40 - timeLeft/1000, so it grows as timeLeft falls: 40000 draws an
            // empty frame and 10000 a 30-pixel fill. At 0 no bar is drawn.
            if( timeLeft > 0 ) {
                g.setColor( accentColor);
                g.drawRect(midlet.screenWidth/2-20,
                            midlet.screenHeight-8,
                            40, 5);
                g.fillRect(midlet.screenWidth/2-20,
                            midlet.screenHeight-8,
                            40-timeLeft/1000, 5);
            }
            // The touch overlay is drawn only when midlet.isFlipPhone is set.
            if( midlet.isFlipPhone )
                overlay.paint(g);
        }
    }
    /**
     * Null images are skipped. With tile set, the image repeats over the whole screen through
     * GraphicsUtil.tileImage; otherwise it is centered, so a 100x50 image on a 240x320 screen
     * lands at (70, 135).
     */
    private void drawCentered(Graphics g, Image image, boolean tile) {
        if (image != null) {
            if (tile)
                GraphicsUtil.tileImage(g, image, 0, 0,
                                     midlet.screenWidth,
                                     midlet.screenHeight);
            else
                g.drawImage(image, (midlet.screenWidth -image.getWidth())/2,
                                 (midlet.screenHeight-image.getHeight())/2,
                                 Graphics.TOP|Graphics.LEFT);
        }
    }
    /**
     * rate goes straight into goState. A positive range fills the bar to 40000 with step
     * 40000/range, so range steps empty it: range 150 gives step 266, and 150 steps leave 100.
     * Range 0 clears the bar only when rate is 0. Repaints are serviced at once, so the change
     * shows even while the tick thread is busy parsing.
     */
    public void setProgress(int rate, int range) {
        goState = rate;
        if( range > 0) {
            timeStep = 40000/range;
            timeLeft = 40000;
        }
        else if( goState == 0 )
            timeLeft = 0;
        canvas.repaint();
        canvas.serviceRepaints();
    }
    /**
     * Loading is marked before anything else, so the repaint shows the loading screen while images
     * load; frame returns to 1 so the animation restarts.
     */
    public void setStage(byte stage, String imageResource) {
        loading = true;
        canvas.repaint();
        this.stage     = stage;
        this.frame     = 1;   // restart animation
        if ( stage == 0 ) {
            // lastTick 1 starts the second ticks. loopFrames 7*frameLimit, that is 210, lets frame
            // run through the whole intro and about six seconds of title before wrapping.
            lastTick = 1;
            loopFrames  = 7*frameLimit;
            logoGame = loadImage( "/logoGame.png" );
            logoMax = loadImage( "/logoMax.png" );
            loading = false;
            canvas.repaint();
            midlet.setScreenSize( canvas.getWidth(),
                                  canvas.getHeight() );
            overlay.top = midlet.screenHeight;
        }
        else if ( stage == 4 ) {
            // The old logos are released and a collection is requested before the stage 4 image is
            // loaded.
            this.logoMax = null;
            this.logoGame = null;
            System.gc();
            logoGame = loadImage( "/cop.png" );
            loading = false;
            canvas.repaint();
        }
        else if ( stage == 3 ) {
            // Stops frame advance and leaves loading true; the help pages load on the next second
            // tick through finishPending.
            loopFrames  = 0;
            logoGame = loadImage( "/logoGame.png" );
            setPendingStage( stage );
        }
        // Any stage can also swap the background image; a null resource keeps the current one.
        if (imageResource != null) {
            backgroundImage = loadImage( imageResource );
        }
    }
    public int getStage( ) { return stage; }
    /**
     * Page moves wrap around: past the last page comes page 1, and before page 1 comes pageCount.
     * Key 5 advances the midlet in any stage.
     */
    private void advanceCursor() {
        if (stage == 3) {
            // 8 or 6 turns to the next page, 2 or 4 to the previous one
            if( action == 8 || action == 6 ) {
                if( pageIndex >= pageCount ) pageIndex = 1;
                else pageIndex++;
            }
            else if( action == 2 || action == 4 ) {
                if( pageIndex <= 1 ) pageIndex = pageCount;
                else pageIndex--;
            }
            canvas.repaint();
        }
        if (action == 5)
            midlet.goNext();
    }
    /**
     * Counts frame up to loopFrames+1 and then back to 1; with 210 it goes 210, 211, 1.
     */
    private void advanceFrame() {
        if (frame > loopFrames)
            frame = 1;
        else
            ++frame;
        canvas.repaint();
    }
    /**
     * Any load failure yields null, which drawCentered then skips.
     */
    private Image loadImage(String filename) {
        try {
            return Image.createImage(filename);
        } catch (Exception e) {
        } 
        return null;
    } 
    /**
     * Runs on the tick thread. Only a pending stage 3 does work: it loads the pages, resets the
     * prompt and the bar, and ends loading. The pending stage is cleared either way, so the work
     * runs once.
     */
    private void finishPending() {
        if( pendingStage == 3 ) {
            loadHelpPages();
            goState = 0;
            timeLeft = 0;
            loading = false;
            canvas.repaint();
        }      
        pendingStage = 0;
    }
    /**
     * Keeps the screen in loading state and arms the next second tick to call finishPending.
     */
    private void setPendingStage(byte stage) {
        loading = true;
        pendingStage = stage;
        lastTick = 1;
    }
    /**
     * Parses the help resource for the current language into pages of labels. The file is read
     * byte by byte, and each byte becomes one char. Lines before the section start tag are
     * discarded. Inside the section, style tags shape the next label, text lines become labels
     * wrapped to the width, and empty lines become gaps. A page closes when it is full, on [PAGE],
     * or at the end of the file.
     */
    private void loadHelpPages() {
        InputStream is;
        String    section = null;
        int       pageItemCount = 0;
        if (stage == 3)
            section = new String("LAN");
        else
            section = new String("COP");
        Font SMALL_FONT  = Font.getFont(Font.FACE_PROPORTIONAL,
                                 Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        Font MEDIUM_FONT = Font.getFont(
                                 Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font LARGE_FONT  = Font.getFont(
                                 Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int SMALL_HGT  = SMALL_FONT.getHeight();
        int MEDIUM_HGT = MEDIUM_FONT.getHeight();
        int LARGE_HGT  = LARGE_FONT.getHeight();
        int  align =  Graphics.LEFT | Graphics.BOTTOM;
        int  labelX = 3, labelY = 0;
        int  centerX = midlet.screenWidth/2;
        // Lines that fit on a page: a height of 320 and a 15-pixel font give 320/16 - 1 = 19.
        int  linesPerPage = midlet.screenHeight/(MEDIUM_FONT.getHeight() + 1) - 1;
        int  maxTextWidth = (midlet.screenWidth -2) - 3; // margin - offset
        int  labelIndex = 0;
        StringBuffer field = null;
        field = new StringBuffer();
        // Hides the soft label and starts the bar; each processed text line takes one step, so
        // about 15 pages' worth of lines empties it.
        setProgress(-1, 15*linesPerPage);
        pageIndex = 1;
        pages = new Vector();
        LabelList tempPage = new LabelList();
        try {
            is = getClass().getResourceAsStream("/hlp"+ resources.getEntry(DizLoader.ENTRY_LANGUAGE).toLowerCase()+".txt");
            if (is != null) {
                boolean inSection = false;
                int inputChar;
                int lineLength = 0;
                while ((inputChar = is.read()) != -1) {
                    // lineLength is set to -1 only by the END tag, which stops reading at the next
                    // character.
                    if (lineLength < 0)
                        break;
                    // A newline inside the section ends a line. A line with text becomes one or
                    // more labels; an empty line at the start of a page is dropped, and anywhere
                    // else it becomes an empty gap label.
                    if (inSection && inputChar == '\n') {
                        if( field.length() > 0 ) {
                            if( MEDIUM_FONT.stringWidth( field.toString() )
                                        > maxTextWidth ) {
                                // wrap the line at the last space that fits
                                int len = 0, start = 0;
                                String temp = new String( field.toString() );
                                while( true ) {
                                    // Grows len past the fitting width and then backs off one,
                                    // leaving the longest prefix within maxTextWidth.
                                    while( start+len <= temp.length() &&
                                        MEDIUM_FONT.substringWidth( temp, start, len )
                                            <= maxTextWidth ) {
                                        len++;
                                    }
                                    len--;
                                    // When text remains, the cut moves back to the last space
                                    // within the fitting part plus the next char; a space at
                                    // offset 0 is not used. With 10 chars fitting, "hello world
                                    // again" gives len 10 and a space at 5, so the labels are
                                    // "hello", then "world", then "again" after trimming.
                                    if( start+len < temp.length() ) {
                                        int space = temp.substring(
                                               start, start+len+1 ).lastIndexOf( ' ' );
                                        if( space > 0 )
                                            len = space;
                                    }
                                    // A zero height at labelIndex counts as no label there yet, so
                                    // one is added; a nonzero height means a style tag already
                                    // made it, and it only receives the text.
                                    if( tempPage.getLabelY(labelIndex) == 0)
                                        tempPage.addLabel(
                                            temp.substring(start, start+len).trim(),
                                            MEDIUM_FONT, labelX, MEDIUM_HGT+1,
                                            fillColor, align);
                                    else
                                        tempPage.setLabelText(labelIndex,
                                            temp.substring(start, start+len).trim());
                                    labelY += tempPage.getLabelY(labelIndex);
                                    labelIndex++;
                                    // Each wrapped piece may close the page, so one long line can
                                    // span pages.
                                    if ( labelIndex > linesPerPage - 1 || 
                                            labelY >= midlet.screenHeight - MEDIUM_FONT.getHeight()*2) {
                                        pages.addElement(tempPage);
                                        pageItemCount++;
                                        tempPage = null;
                                        tempPage = new LabelList();
                                        labelIndex = 0; labelY = 0;
                                    }
                                    start += len;
                                    len = 0;
                                    if( start+len >= temp.length() )
                                        break;
                                }
                            }
                            else{
                                if( tempPage.getLabelY(labelIndex) == 0)
                                    tempPage.addLabel(field.toString().trim(),
                                        MEDIUM_FONT, labelX, MEDIUM_HGT+1,
                                        fillColor, align);
                                else
                                    tempPage.setLabelText(labelIndex, field.toString().trim());
                                labelY += tempPage.getLabelY(labelIndex);
                                labelIndex++;
                            }
                            field.delete(0, field.length());
                            lineLength = 0;
                            // Each text line takes one step off the progress bar, and the forced
                            // repaint shows it while parsing is still running.
                            if( timeLeft > 0 ) {
                                if ( (timeLeft-=timeStep) <= 0)
                                    timeLeft = 0;
                            }
                            canvas.repaint();
                            canvas.serviceRepaints();
                        }
                        else if( labelIndex > 0 ) {
                            // a label with no text, drawn as the gap
                            tempPage.addLabel(null, MEDIUM_FONT, labelX, MEDIUM_HGT+1,
                                        fillColor, align);
                            labelY += tempPage.getLabelY(labelIndex);
                            labelIndex++;
                        }
                        // A page closes when it holds linesPerPage labels or its summed heights
                        // come within two line heights of the bottom.
                        if ( labelIndex > linesPerPage - 1 || 
                                labelY >= midlet.screenHeight - MEDIUM_FONT.getHeight()*2) {
                            pages.addElement(tempPage);
                            pageItemCount++;
                            tempPage = null;
                            tempPage = new LabelList();
                            labelIndex = 0; labelY = 0;
                        }
                        continue;
                    }
                    // Carriage returns are dropped, so lines ending in CRLF still match the tags.
                    if( inputChar != '\r')
                        field.append((char)inputChar);
                    if (!inSection) {
                        // Before the section starts, the field is compared after every char with
                        // the start tag, such as [LAN:EN] for language en; a match opens the
                        // section.
                        if ( field.toString().equals(
                                "["+section+":"+ 
                                 resources.getEntry(DizLoader.ENTRY_LANGUAGE).toUpperCase()+
                                "]") ) {
                            inSection = true;
                            field.delete(0, field.length());
                            lineLength = 0;
                        }
                        else if (inputChar == '\n') {
                            field.delete(0, field.length());
                            lineLength = 0;
                        }
                        continue;
                    }
                    // Tags match as soon as the field equals them, before the newline, so text
                    // after a tag on the same line goes into the label that tag adds.
                    if ( field.toString().equals("[END:"
                                +resources.getEntry(DizLoader.ENTRY_LANGUAGE).toUpperCase()+"]")
                                ) {
                        lineLength = -1;
                        continue;
                    }
                    if ( field.toString().equals("[TITLE]") ) {
                        // Adds a centered bold label with no text; labelIndex is not advanced, so
                        // the text that follows fills this label through setLabelText.
                        tempPage.addLabel(null,
                                            LARGE_FONT, centerX, LARGE_HGT + 1,
                                            textColor, Graphics.BOTTOM | Graphics.HCENTER );
                        field.delete(0, field.length());
                        lineLength = 0;
                        continue;
                    }
                    if ( field.toString().equals("[TXTE]") ) {
                        tempPage.addLabel(null,
                                            SMALL_FONT, labelX, SMALL_HGT + 1,
                                            accentColor, align );
                        field.delete(0, field.length());
                        lineLength = 0;
                        continue;
                    }
                    if ( field.toString().equals("[TXT]") ) {
                        tempPage.addLabel(null,
                                            MEDIUM_FONT, labelX, MEDIUM_HGT + 1,
                                            accentColor, align );
                        field.delete(0, field.length());
                        lineLength = 0;
                        continue;
                    }
                    if ( field.toString().equals("[PAGE]") ) {
                        field.delete(0, field.length());
                        // A page closes only if it has labels, so repeated [PAGE] tags make no
                        // empty pages.
                        if( labelIndex > 0) {
                            pages.addElement(tempPage);
                            pageItemCount++;
                            tempPage = null;
                            tempPage = new LabelList();
                        }
                        labelIndex = 0; labelY = 0;
                        lineLength = 0;
                        continue;
                    }
                    lineLength++;
                }
                is.close();
                // The last page is kept only if its first label has text, and pageCount is then
                // one more than the number of pages closed earlier.
                pageCount = pageItemCount + 1;
                if( tempPage.getLabelText(0) == null )
                    pageCount--;
                else
                    pages.addElement(tempPage);
            }
        } 
        catch( IOException e) {
        }
        catch (Exception e) {
        } 
        field       = null;
        tempPage    = null;
        is          = null;
        LARGE_FONT  = null;   
        MEDIUM_FONT = null;   
        SMALL_FONT  = null;   
        // Clears goState and the bar; lastTick 0 then stops the second ticks until setStage arms
        // them again.
        setProgress(0, 0);
        lastTick = 0;
        System.gc();
    }
    /**
     * Keys are ignored after dispose. The action is stored even while loading, but pages only move
     * once loading ends.
     */
    protected void handleKey(int keyCode) {
        if (thread == null)
            return;
        action = GraphicsUtil.keyToIndex(keyCode,
                         canvas.getGameAction(keyCode),
                         midlet.useGameActions);
        if( !loading )
            advanceCursor();
    }
    protected void onKeyReleased(int keyCode) {}
    /** Passes screen commands to the midlet. */
    public void forwardCommand(Command cmd, Displayable disp) {
        if( !loading && thread != null)
            midlet.commandAction( cmd, disp );
    }
    /**
     * Stops frame advance and all painting.
     */
    public synchronized void pause() {
        running = false;
    }
    /**
     * Ends the run loop after its current sleep and releases the pages, images, text and
     * resources.
     */
    public synchronized void dispose() {
        thread = null;
        if( pages != null)
            pages.removeAllElements();
        pages       = null;
        backgroundImage     = null;
        logoMax = null;
        logoGame = null;
        statusText  = null;
        resources = null;
    }
}
