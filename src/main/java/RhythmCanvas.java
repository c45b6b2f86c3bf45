/*
 * Drives a practice screen on a platform Canvas for a metronome, a note exercise and two rhythm
 * exercises on a fretboard. A worker thread started by the constructor sleeps frameDelay ms per
 * pass. Once setMode has set the loading state, the thread runs initLayout; after that it hands
 * the held key to the handler for the current mode on each pass. The FrameTicker calls update()
 * once per period to advance beats or fretboard steps. paint() then draws one of three views from
 * the shared state: the loading banner, the key help while the midlet is paused, or the view for
 * the current mode. The fields state, keyCode, pressTicks and the dirty and repaint flags are
 * shared by the key callbacks, the worker thread, the ticker and paint. saveAndExit copies the
 * settings of the current mode back into midlet fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * it plays metronome, tab exersise, 
 */
/**
 * Canvas-driven practice screen for metronome, audio exercises, and rhythm
 * exercises.
 * Canvas экрани — метроном, машқ-эшитиш ва ритм машқларини бошқаради.
 *
 * <p>
 * This class owns input handling, canvas painting, timers, and exercise state
 * transitions for the practice modes.
 * Экрандаги тугма босишлар, чизиш, таймерлар ва машқ холатлари шу ерда
 * бошқарилади.
 */
class RhythmCanvas implements Runnable, Updatable {
    // screen states
    private static final byte STATE_IDLE = 0;
    /**
     * LOADING makes the worker run initLayout. BUSY makes paint show the loading banner, makes
     * isActive return false and keeps the worker from calling tick. PAUSED is reached once the
     * layout is ready. Only RUNNING lets update() advance beats or steps.
     */
    private static final byte STATE_LOADING = 1;
    private static final byte STATE_BUSY = 2;
    private static final byte STATE_PAUSED = 3;
    private static final byte STATE_RUNNING = 4;

    /**
     * Worker thread. run() loops while this is non-null; run itself clears it once stopped is set,
     * and shutdown also clears it.
     */
    Thread thread = null;
    private sgMIDlet midlet;
    private DizLoader strings;
    public Canvas canvas;
    private final Feedback sound;
    private FretboardDiagram grid;
    /**
     * Metronome tick source.
     * Метроном учун таймер сигнали.
     */
    private final FrameTicker timer;
    /**
     * Created in the constructor and painted last in paint, so it lies over everything. shutdown
     * sets it to null, and after that onKeyPressed and forwardCommand return at once.
     */
    private MessageBox popup = null;
    // offsets of the note marks on the piano image
    private static final byte[][] stepPositions = {
            { 7, 34 }, { 33, 26 }, { 14, 41 }, { 21, 48 }, { 46, 38 }, { 28, 56 },
            { 56, 46 }, { 36, 64 }, { 45, 73 }, { 72, 61 }, { 54, 83 }, { 82, 71 }
    };

    /**
     * Loaded from the midlet for exercises 3 and 4 and applied through grid.cycleMode. Key 14
     * replaces it with the value returned by cycleMode(0). The status row shows the name at
     * SUBDIVISION_NAMES + subdivision - 1.
     */
    private byte subdivision = 0;
    public VirtualKeypad keypad = null;

    /**
     * Upper bounds for the tic and tac pitches and for note octaves. initLayout lowers them to
     * 1976 and 4 on Nokia devices.
     */
    private int maxFrequency = 13288;
    private int maxOctave = 6;

    /**
     * Beats per minute, kept in 10..250 by the metronome keys. updateTempo turns it into beatMs.
     */
    private int bpm = 80;
    /**
     * Beats per bar, kept in 1..10. beat wraps back to 1 after reaching it.
     */
    private int beatsPerBar = 4;
    /**
     * Position in the bar, counted from 1. Beat 1 plays the tac pitch and is drawn red; other
     * beats play tic and are drawn blue.
     */
    private int beat = 1;
    /**
     * Period of the metronome ticker in ms, recomputed by updateTempo.
     */
    private int beatMs = 10;
    /**
     * Set to 1 by onKeyPressed and to 0 by onKeyReleased. onSecond adds one each second while it
     * is positive, and readKeyStep turns the count into a step size.
     */
    private int pressTicks = 0; // how long the current key is held

    /**
     * In the exercises the ticker period and the note length are derived from tempo * 10 ms, so 50
     * gives about 500 ms per note.
     */
    private int tempo = 50; // 20...200
    /**
     * In the rhythm exercises this is the selected note, clamped to 1..12. In the note exercise it
     * is the last note played, 1..13.
     */
    private int noteIndex = 1;

    /**
     * Rhythm pattern for exercise 3. Key 3 cycles it 1, 2, 3, 1.
     */
    private int pattern = 1;
    /**
     * freqLow is the tic pitch and freqHigh the tac pitch. Both are adjustable in 1..maxFrequency.
     */
    private int freqLow = 880;
    private int freqHigh = 1760;

    /**
     * Rhythm number (1..22) in exercise 3 or variant number (1..7) in exercise 4. It selects the
     * label and the fretboard notes.
     */
    private int level = 1;
    /**
     * 1 shows the guitar image and 2 the piano image. toggleView cycles between them.
     */
    private int viewMode = 1;
    /**
     * Octave used for notes in the note exercise, kept in 1..maxOctave.
     */
    private int noteOctave = 2;
    /**
     * Current string row on the fretboard; it stays -1 until a round starts. subStep is the
     * position within that row and is used only by exercise 4.
     */
    private int step = -1;
    private int subStep = 0;
    /**
     * Right edge of the work area, set to the screen width in initLayout. Images and right-aligned
     * text are placed from it.
     */
    private int panelRight;

    /**
     * X of the start/stop key in the status row, chosen so the key plus its longest label end at
     * panelRight.
     */
    private int leftX = 0;
    /**
     * Top of the guitar image. altY is the top of the piano image; loadImages sets both to 3.
     */
    private int imageY = 0;
    private int altY = 0;

    /**
     * imageX and altX right-align the guitar and piano images 2 px left of panelRight.
     */
    private int imageX = 0;
    private int altX = 0;

    /**
     * Screen size copied from the midlet in initLayout. Both stay 0 before then.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Height of the metronome title bar, taken from the large font plus 4 px.
     */
    private int titleY;
    /**
     * Height of the work area, which is the screen minus bandHeight. shrinkLayout and growLayout
     * move it by softkeyHeight.
     */
    private int screenHeight;
    /**
     * Top of the info panel, one pixel below the work area. It moves together with screenHeight.
     */
    private int statusY;
    /**
     * Height of the full-canvas softkey bar and of the menu label images, one pixel more than
     * boxSize.
     */
    private int softkeyHeight;

    /**
     * Size of the two metronome beat boxes. Each box is about half the panel wide and half the
     * area below the title high.
     */
    private int barWidth;
    private int barHeight;
    /**
     * Width of the metronome title bar: the whole panel on large screens, otherwise the width of
     * the beat boxes.
     */
    private int displayWidth;
    /**
     * imageTop is the y of the metronome image. lowerBoxY is the top of the lower beat box.
     * boxTextY centres the beat label inside a box.
     */
    private int imageTop;
    private int lowerBoxY;
    private int boxTextY;

    /**
     * Epoch second seen last by onSecond. A change in the value marks a new second.
     */
    private long lastSecond = 0; // for repaint handling
    /**
     * Index of the pressed key from GraphicsUtil.keyToIndex. -1 means no key. Handlers set it to
     * -1 to consume a press; otherwise it repeats on every worker pass.
     */
    private byte keyCode = 8;
    /**
     * Worker sleep in ms: 100 for the metronome and 40 for the exercises.
     */
    private int frameDelay = 100;
    /**
     * Direction of advanceSubStep: 0 walks the step down toward 0 and 1 walks it back up toward 6.
     */
    private byte direction;
    /**
     * Playback gain kept in 0..128. It is sent to sound.setGain only when the midlet has sound
     * enabled.
     */
    private int volume = 128;

    /**
     * Flips on every beat. It chooses which metronome image is drawn and which beat box is filled.
     */
    public boolean beatPhase = false;

    /**
     * textFont is used for labels and for layout sizes. titleFont is used for titles, the status
     * row and the softkey images.
     */
    Font textFont = null;
    Font titleFont = null;

    /**
     * The constructor sets up fonts and the centred popup, shows the wait text and starts the
     * worker. state stays IDLE, so the worker does nothing until setMode is called.
     */
    public RhythmCanvas(sgMIDlet midlet, DizLoader strings, Canvas canvas, Feedback sound) {
        // The ticker is created before any other field because it is final and takes this canvas
        // as its callback target.
        timer = new FrameTicker(this);// before initial point
        this.strings = strings;
        this.canvas = canvas;
        this.sound = sound;
        this.midlet = midlet;

        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        popup = new MessageBox();
        popup.setImagePosition(canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        popup.setFont(titleFont);
        // Show intro text while assets and layout values are prepared.
        showMessage(strings.getEntry(DizLoader.WAIT_MESSAGE), 0, 1);
        // Run long initialization and update messages outside paint().
        thread = new Thread(this);
        // The worker loop is started here, but it does no real work until state leaves IDLE.
        thread.start();
        // Shows the popup at once if the canvas is on screen; otherwise the repaint is skipped.
        requestRepaint(false);
    }

    /**
     * When set, paint fills the screen white once and then clears it. Layout changes and the
     * notice set it again.
     */
    private boolean needsBackground = true; // true for initial
    /**
     * Asks for the info panel below the work area to be redrawn. drawInfoPanel clears it on entry.
     */
    private boolean dirty = true;
    /**
     * Toggled on every paint. The guitar view uses it to alternate the arc of the vibrating
     * string.
     */
    private boolean blinkOn = false;
    /**
     * Loop mode of the note exercise. When on, a released key stays in keyCode so its note is
     * played again each time the last one ends.
     */
    public boolean loop = false;
    /**
     * Asks for the work area to be redrawn. The worker keeps repainting while it is set and the
     * ticker is off.
     */
    private boolean repaintPending = true;
    /**
     * Set after the work area was cleared, so drawKeypad draws the key labels again even while a
     * note plays.
     */
    private boolean keysDrawn = false;
    /**
     * Set by requestRepaint(true). While it is set, the worker keeps repainting on each pass.
     */
    private boolean controlsDirty = true;

    private byte state = STATE_IDLE;
    /**
     * Chooses the key handler, painter and ticker action for the current mode.
     */
    private byte exerciseType = 0; // 1-метроном, 2-notalar, 3, 4-ritm mashqlari
    /**
     * Refreshed from sound.isSoundPlaying() on each tick, and set to true when a beat or note is
     * started.
     */
    private boolean playing = false;
    /**
     * Set by saveAndExit and shutdown. The worker clears thread on its next pass and exits.
     */
    private boolean stopped = false;

    /**
     * Worker loop: finishes the initialization, handles held keys and requests
     * repaints outside paint().
     */
    public void run() {
        // Each pass sleeps first, so a stop request is seen within one frameDelay.
        while (thread != null) {
            try {
                Thread.sleep(frameDelay);

                if (stopped) {
                    // Clearing thread ends the while loop after this pass.
                    thread = null;// try to stop this thread

                } else if (state != STATE_IDLE) {
                    // While another screen is shown, no key handling, layout work or second
                    // counting happens.
                    if (!canvas.isShown()) {
                        // skip while the canvas is not visible
                    } else if (state == STATE_LOADING) {
                        // Painting the loading banner before the layout work lets it show while
                        // initLayout runs.
                        canvas.repaint();
                        initLayout();
                    } else {
                        // While the midlet is paused, only option keys are handled. Otherwise the
                        // mode handler runs, except during BUSY.
                        if (midlet.isPaused) {
                            updateState();
                        } else if (state != STATE_BUSY) {
                            tick();
                        }
                        // Runs whether or not the midlet is paused, so held keys keep speeding up
                        // and the panel keeps being refreshed.
                        onSecond();
                    }

                    if (!canvas.isShown()) {
                        // canvas is inactive
                    } else if ((controlsDirty == true || pressTicks > 0 || repaintPending == true) && !timer.isEnabled()) { // for ticker off
                        repaintPending = true;
                        canvas.repaint();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stop the running metronome or exercise.
     */
    protected void pausePlaying() {
        // Nothing happens before the layout is ready. The metronome is paused and the other modes
        // are stopped.
        if (state != STATE_IDLE)
            if (state != STATE_LOADING)
                if (exerciseType == 1)
                    pauseMetronome();
                else
                    stopExercise();

    }

    /**
     * Mark that anything is dirty and should re-paint.
     */
    protected void markDirty() {
        // Marks both the info panel and the work area for redraw. Nothing is painted until the
        // next repaint.
        dirty = true;
        repaintPending = true;
    }

    public synchronized void stopPlayback() {
        // In IDLE, paint draws nothing and the worker skips all work.
        state = STATE_IDLE;
    }

    /**
     * Save the settings, reset the sound and close the player.
     */
    public synchronized void saveAndExit() {
        // Repeated calls return here, so settings are saved only once.
        if (stopped) {
            return;
        }
        // Shows the wait popup before the settings are written and the player closed.
        showMessage(strings.getEntry(DizLoader.WAIT_MESSAGE), 0, 1);
        stopped = true;// for thread not to run any more
        // save sound options
        midlet.volume = volume;

        // Only the settings of the current mode are written back; the midlet keeps its other
        // fields.
        if (exerciseType == 1) {
            midlet.metronomeBpm = bpm;
            midlet.metronomeBeats = beatsPerBar;
            midlet.ticFrequency = freqLow;
            midlet.tacFrequency = freqHigh;
        } else if (exerciseType == 2) {
            midlet.noteView = viewMode;
            midlet.practiceTempo = tempo;
            midlet.noteOctave = noteOctave;
        } else if (exerciseType == 3 || exerciseType == 4) {
            midlet.practiceTempo = tempo;
            midlet.subdivision = subdivision;
        }
        // The order is: sounds reset, this screen set to idle, then the midlet's player closed.
        sound.resetAll();
        stopPlayback();
        midlet.closePlayer();
    }

    // Tell the midlet this screen can receive key events.
    public boolean isActive() {
        // Read by the midlet to decide whether key events reach this screen. It is false only
        // during initLayout and growLayout.
        return state != STATE_BUSY;
    }

    // Stop playback and shrink the layout by the softkey bar on full canvas.
    public synchronized void shrinkLayout() {
        // Drops any pending key so it does not act after the layout change.
        keyCode = -1;
        if (exerciseType == 1) {
            pauseMetronome();
        } else {
            stopExercise();
        }

        // On full canvas the softkey bar takes space, so the status row and the work area move up
        // by its height; growLayout undoes this.
        if (midlet.fullCanvasFlag) {
            statusY -= softkeyHeight;
            screenHeight -= softkeyHeight;
        }
        dirty = true;
        // Asks the VM for a garbage collection before the next repaint.
        System.gc();
        requestRepaint(false);
    }

    // Grow the layout by the softkey bar on full canvas and redraw everything.
    public synchronized void growLayout() {
        // The state is held at BUSY during the change, so isActive returns false and the worker
        // skips tick; afterwards the earlier state is restored.
        byte previousState = state;
        state = STATE_BUSY;
        keyCode = -1;
        System.gc();

        if (midlet.fullCanvasFlag) {
            statusY += softkeyHeight;
            screenHeight += softkeyHeight;
        }
        // A full white fill is needed because the work area is taller than before.
        needsBackground = true;
        dirty = true;
        state = previousState;
        requestRepaint(false);
    }

    /**
     * Release canvas resources, stop the ticker, and notify the loader thread.
     */
    public synchronized void shutdown() {
        // stopped makes the worker exit. notify wakes any thread waiting on this object;
        // re-entering the monitor works because this method already holds it.
        stopped = true;
        synchronized (this) {
            notify();
        }
        thread = null;

        // The ticker is paused before it is stopped.
        timer.pause();
        timer.stop();

        // popup becomes null, which makes onKeyPressed and forwardCommand ignore later events.
        popup.release();
        popup = null;
        strings = null;
    }

    /**
     * Key handling while the midlet is paused. The metronome keeps all its keys. The note exercise
     * keeps only the option keys. The rhythm exercises get paused = true, which blocks their start
     * key.
     */
    private void updateState() {
        if (exerciseType == 1)
            handleMetronomeKeys();
        else if (exerciseType == 2)
            handleSettingKeys();
        else if (exerciseType == 3 || exerciseType == 4)
            handleRhythmKeys(true);
    }

    // Run the per-frame update appropriate to the selected exercise mode.
    private void tick() {
        // Refreshing playing here lets the painters and onSecond see when a note or beat has
        // ended.
        playing = sound.isSoundPlaying();
        if (exerciseType == 1)
            handleMetronomeKeys();
        else if (exerciseType == 2)
            handleExerciseKeys();
        else if (exerciseType == 3 || exerciseType == 4)
            handleRhythmKeys(false);
    }

    /**
     * Once per second: count the key hold time, keep the lights on and redraw
     * when nothing plays.
     */
    private void onSecond() {
        // Integer seconds are compared, so the body runs at most once per second however short
        // frameDelay is.
        if (lastSecond != System.currentTimeMillis() / 1000) {
            lastSecond = System.currentTimeMillis() / 1000;

            // The hold counter grows once per second, which makes readKeyStep use larger steps for
            // longer holds.
            if (pressTicks > 0)
                pressTicks++;

            // While sound is active, the lights are switched on again each second if the midlet
            // allows it.
            if (sound.isActive()) {
                if (midlet.ledEnabled)
                    sound.setLights(true);
            }

            // When nothing plays, the panels are redrawn once a second with the control flag kept
            // as it was.
            if (!playing) {
                dirty = true;
                requestRepaint(controlsDirty);
            }
        }
    }

    /**
     * Ticker callback that advances the exercise state and requests the next
     * repaint.
     */
    public void update() {
        // Ticker callback. Only a running state advances: the metronome plays the next beat,
        // exercise 3 steps down the strings and exercise 4 walks the sub-positions. The note
        // exercise has no ticker action.
        if (state == STATE_RUNNING) {
            if (exerciseType == 1) {
                nextBeat();
            } else if (exerciseType == 3) {
                previousStep();
            } else if (exerciseType == 4) {
                advanceSubStep();
            }
        }
    }

    public void setMode(byte mode) {
        // The worker sees LOADING on its next pass while the canvas is shown, and then runs
        // initLayout.
        state = STATE_LOADING;// wait to show init message
        exerciseType = mode;
        needsBackground = true;
        requestRepaint(false);
    }

    // Measure fonts and assign all row/column constants used by the painters.
    private void initLayout() {
        // Sets up the layout and sound for exerciseType and loads the stored settings. It ends in
        // PAUSED.
        keyCode = -1; // prevent double down
        // BUSY shows the loading banner and blocks key handling while the sizes are computed.
        state = STATE_BUSY;
        volume = midlet.volume;
        if (midlet.isNokia) {
            maxFrequency = 1976;
            maxOctave = 4;
        }
        width = midlet.screenWidth;
        height = midlet.screenHeight;
        // Uses the font baseline unless it is 2 or less, in which case the full height is used.
        // Example: baseline 12 gives lineHeight 17, boxSize 15, bandHeight 32 and softkeyHeight
        // 16.
        int textHeight = textFont.getBaselinePosition() <= 2 ? textFont.getHeight() : textFont.getBaselinePosition();
        lineHeight = textHeight + 5;
        boxSize = textHeight + 3;
        bandHeight = boxSize * 2 + 2;
        softkeyHeight = boxSize + 1;

        panelRight = width;

        // The bottom band holds two rows of boxSize plus 2 px for the info panel. On a 208 px
        // screen with the example sizes, screenHeight is 176 and statusY is 177.
        screenHeight = height - bandHeight;

        statusY = screenHeight + 1;
        // Reserves room for the start/stop key and its longer label so both end at the right edge.
        leftX = panelRight - titleFont.stringWidth(" chalish") - boxSize - 1;

        // Created on every layout. It is painted in the info panel only on flip phones.
        keypad = new VirtualKeypad(height);
        // Must come after width, panelRight and softkeyHeight are set, because the softkey images
        // and the image positions are built from them.
        loadImages();
        sound.setState(exerciseType == 1 ? 2 : 3);// 2 for metronome, 3 for tones

        if (exerciseType == 1) {
            // Metronome layout shows beat blocks, tempo text, and large image area.
            frameDelay = 100;
            Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
            titleY = largeFont.getHeight() + 4;
            // Example on a 176 px wide screen with titleY 26 and screenHeight 176: barWidth is 78,
            // barHeight is (176 - 26 - 6) / 2 = 72, and lowerBoxY is 26 + 72 + 4 = 102.
            barWidth = panelRight / 2 - 10;
            barHeight = (screenHeight - titleY - 6) / 2;
            displayWidth = midlet.largeScreen ? panelRight - 4 : barWidth;
            // The metronome image is centred vertically; lowerBoxY is the top of the lower beat box
            // below the upper box.
            imageTop = screenHeight / 2 - leftImage.getHeight() / 2;
            lowerBoxY = titleY + barHeight + 4;
            boxTextY = barHeight / 2 - largeFont.getHeight() / 2;

            // Stored metronome settings are loaded, and updateTempo sets the ticker period from
            // bpm.
            bpm = midlet.metronomeBpm;
            beatsPerBar = midlet.metronomeBeats;
            freqLow = midlet.ticFrequency;
            freqHigh = midlet.tacFrequency;
            updateTempo();
        } else if (exerciseType == 2) {
            frameDelay = 40;
            viewMode = midlet.noteView;
            tempo = midlet.practiceTempo;
            noteOctave = midlet.noteOctave;
        } else if (exerciseType == 3 || exerciseType == 4) {

            // Shows the popup while the sounds are prepared by initSounds below.
            showMessage("precharging sounds ...", 0, 1);
            frameDelay = 40;
            grid = new FretboardDiagram();
            int boardY = lineHeight;
            // The remaining height is shared by 7 grid rows. Example: (176 - 17 - 34) / 7 = 17 px
            // per row.
            int fretH = (screenHeight - boardY - lineHeight * 2) / 7;
            grid.setGeometry(2, boardY, panelRight - 9, fretH, 7, 6);
            grid.setColors(0xCC9933, 0, 0, 0x999999, 0xff, 0xff0000);
            grid.setVisible(true);
            tempo = midlet.practiceTempo;

            // Exercise 3 uses tab mode 0 and exercise 4 uses tab mode 1.
            grid.setTabMode(exerciseType == 3 ? 0 : 1);
            sound.initSounds(2000, true);
            subdivision = midlet.subdivision;
            // Applies the stored subdivision to the fretboard.
            grid.cycleMode(subdivision);
        }
        // The null, 0, 0 call hides the popup, which was opened above or in the constructor.
        showMessage(null, 0, 0);
        sound.setLoopCount(1);
        // Sound off sets gain 0 instead of changing the stored volume.
        if (midlet.soundEnabled)
            sound.setGain(volume);
        else
            sound.setGain(0);

        // The exercise is ready but not started. A start key moves it to RUNNING.
        state = STATE_PAUSED;
        requestRepaint(false);
    }

    protected void paint(Graphics g) {
        if (canvas.isShown() == false) {
            // canvas doesn't need to be repainted
        } else if (state == STATE_IDLE) {
            // nothing to show
        } else {
            // Limits drawing to the layout size set in initLayout.
            g.setClip(0, 0, width, height);

            blinkOn = !blinkOn;

            if (needsBackground) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, width, height);
                needsBackground = false;
            }

            // The banner uses the canvas size because width and height may not be set yet.
            if (state == STATE_LOADING || state == STATE_BUSY) {
                g.setColor(0x006699);
                g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                g.setColor(0xFFFFFF);
                g.drawString(strings.getEntry(DizLoader.LOADING_TEXT), canvas.getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER);
            } else {
                // While paused, the work area shows the key help. On a full canvas the softkey bar
                // image is drawn at the bottom right.
                if (midlet.isPaused)// shows the key help while paused
                {
                    drawControlsPanel(g);
                    if (dirty)
                        drawInfoPanel(g);

                    if (midlet.fullCanvasFlag && bufferImage != null) {
                        g.drawImage(bufferImage, width, height, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    // The paused view is drawn in one go, so no repaint is left pending.
                    repaintPending = false;

                } else {
                    if (repaintPending == true) {
                        // While a note plays in the note exercise, the background is not cleared;
                        // only the image and the note mark are drawn again over it.
                        if (playing && exerciseType == 2) {
                        } else {
                            g.setColor(0xFFFFCC);
                            g.fillRect(0, 0, width, statusY);
                            if (dirty)
                                drawInfoPanel(g);

                            // Frame around the panel borders
                            g.setColor(0);
                            // The frame covers the work area down to its bottom edge.
                            g.drawRect(0, 0, width - 1, screenHeight + 1);
                            // After the clear, drawKeypad must draw the key labels again.
                            keysDrawn = true;
                        }

                        if (exerciseType == 1)
                            drawMetronome(g);
                        else if (exerciseType == 2)
                            drawKeypad(g);
                        else if (exerciseType == 3 || exerciseType == 4)
                            drawSequence(g);
                    }
                }

                // Set by openNotice. Drawing the notice clears the flag, so the alert is requested
                // once per openNotice.
                if (noticeOpen) {
                    drawNotice(g);
                }
            }

            // The popup is painted last so it stays on top.
            if (popup.isVisible())
                popup.paint(g);
        }
    }

    /**
     * The title bar, and the box in the phase where the label sits, share the beat colour.
     * beatPhase moves the filled box between the upper and lower slot, and the label is drawn in
     * the other one.
     */
    private void drawMetronome(Graphics g) {
        String strMessage = null;
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        if (beat == 1) {
            g.setColor(0xFF0000);
            strMessage = new String("TAC");
        } else {
            g.setColor(0xFF);
            strMessage = new String("TIC");
        }

        if (beatPhase) {
            g.drawImage(leftImage, panelRight - 5, imageTop, Graphics.RIGHT | Graphics.TOP);
            g.fillRect(3, lowerBoxY, barWidth, barHeight);
            g.drawString(strMessage, panelRight / 4, titleY + boxTextY + 1, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawImage(rightImage, panelRight - 5, imageTop, Graphics.RIGHT | Graphics.TOP);
            g.fillRect(3, 1 + titleY, barWidth, barHeight);
            g.drawString(strMessage, panelRight / 4, lowerBoxY + boxTextY, Graphics.TOP | Graphics.HCENTER);
        }

        // The title bar is filled in the beat colour, and the beat number is drawn over it in
        // white.
        g.fillRect(3, 2, displayWidth, titleY - 3);
        g.setColor(0xFFFFFF);
        g.drawString("[ " + beat + " ]", displayWidth / 2 + 2, 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0);
        // Outlines are drawn last so they frame both the filled box and the empty box.
        g.drawRect(3, titleY + 1, barWidth, barHeight);
        g.drawRect(3, lowerBoxY, barWidth, barHeight);
        // The status row shows the start or stop label for the current state.
        drawStatusBar(g, state);
        strMessage = null;
    }

    // Instrument image with the note keys.
    private void drawKeypad(Graphics g) {
        // Draws the instrument image with the key help. While a note plays, it also draws a mark
        // for the note and keeps repaintPending set so the worker keeps animating.
        g.setFont(textFont);
        g.setColor(0x993300);
        int stringY = imageY + 2;
        if (viewMode == 1) {
            g.drawImage(leftImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);
            if (playing) {
                // For the notes the guitar view can play, this picks the y of that string inside
                // the image. imageY is added afterwards.
                switch (noteIndex) {
                    case 1:
                        stringY = 35;
                        break;
                    case 3:
                        stringY = 50;
                        break;
                    case 6:
                        stringY = 40;
                        break;
                    case 8:
                        stringY = 30;
                        break;
                    case 11:
                        stringY = 45;
                        break;
                    case 13:
                        stringY = 55;
                        break;
                    default:
                        break;
                }
                stringY += imageY;
                int arcX = imageX + 10;

                // vibrating string
                g.setColor(0x999999);
                // Alternating the lower and upper half arc on each paint makes the string seem to
                // vibrate.
                if (blinkOn == true)
                    g.drawArc(arcX, stringY - 1, leftImage.getWidth() - 15, 2, 180, 180);
                else
                    g.drawArc(arcX, stringY - 1, leftImage.getWidth() - 15, 2, 0, 180);
                g.setColor(0xff0000);
                // The name of the playing note is shown at the top right.
                g.drawString(noteName(noteIndex), panelRight - 6, 8, Graphics.TOP | Graphics.RIGHT);
                repaintPending = true;
            }
            // the keys are redrawn only when nothing plays or after a full redraw
            if (playing == false || keysDrawn == true) {
                keysDrawn = false;
                int iX = 2;
                int iY = imageY + 1;
                drawKey(g, "1", iX, iY);
                g.drawString(noteName(8), iX + boxSize + 2, iY + 1, Graphics.TOP | Graphics.LEFT);

                iY += lineHeight;
                drawKey(g, "2", iX, iY);
                g.drawString(noteName(1), iX + boxSize + 2, iY + 1, Graphics.TOP | Graphics.LEFT);

                iY += lineHeight;
                drawKey(g, "3", iX, iY);
                g.drawString(noteName(6), iX + boxSize + 2, iY + 1, Graphics.TOP | Graphics.LEFT);

                iY += lineHeight;
                drawKey(g, "4", iX, iY);
                g.drawString(noteName(11), iX + boxSize + 2, iY + 1, Graphics.TOP | Graphics.LEFT);

                iY += lineHeight;
                drawKey(g, "5", iX, iY);
                g.drawString(noteName(3), iX + boxSize + 2, iY + 1, Graphics.TOP | Graphics.LEFT);

                iY += lineHeight;
                drawKey(g, "6", iX, iY);
                g.drawString(noteName(13), iX + boxSize + 2, iY + 1, Graphics.TOP | Graphics.LEFT);

                // With loop on, controlsDirty stays set, so the worker keeps repainting.
                if (loop == false)
                    controlsDirty = false;
            }
        } else {
            // mark of the played note on the piano image
            g.drawImage(rightImage, altX, altY, Graphics.LEFT | Graphics.TOP);
            if (playing == true) {
                // stepPositions has 12 rows and is indexed by noteIndex - 1, so this view relies
                // on noteIndex being 1..12, which the piano keys produce.
                int iX = stepPositions[noteIndex - 1][0] + altX;
                int iY = stepPositions[noteIndex - 1][1] + altY;
                g.setColor(0xff0000);
                g.fillArc(iX, iY, 4, 4, 0, 360);
                g.setColor(0xff0000);
                g.drawString(noteName(noteIndex), panelRight - 6, 8, Graphics.TOP | Graphics.RIGHT);
                repaintPending = true;
            }
            // the keys are redrawn only when nothing plays or after a full redraw
            if (playing == false || keysDrawn == true) {
                keysDrawn = false;

                int iX = 2;
                int iY = imageY + 1;
                drawKey(g, "1", iX, iY);
                g.drawString(noteName(1), iX + boxSize + 2, iY + 1, Graphics.TOP | Graphics.LEFT);
                iY += lineHeight;
                drawKey(g, "2", iX, iY);
                g.drawString(noteName(2), iX + boxSize + 2, iY + 1, Graphics.TOP | Graphics.LEFT);
                iY += lineHeight;
                // Width needed for two keys, the combined range label and the image side by side.
                // If the screen is narrower, the label moves to its own line.
                int rowWidth = boxSize * 2 + textFont.stringWidth(noteName(4) + "-" + noteName(9))
                        + rightImage.getWidth() + 8;
                // If eight rows fit above the status row, key 3 gets its own row. Otherwise keys 3
                // and 9 share one row.
                if (lineHeight * 8 + imageY + 5 < screenHeight) {
                    drawKey(g, "3", iX, iY);
                    g.drawString(noteName(3), iX + boxSize + 2, iY + 1, Graphics.TOP | Graphics.LEFT);
                    iY += lineHeight + 2;
                    drawKey(g, "4", iX, iY);
                    drawKey(g, "9", iX + boxSize + 2, iY);
                    if (width > rowWidth)
                        g.drawString(noteName(4) + "-" + noteName(9), iX + boxSize * 2 + 4, iY + 1, Graphics.TOP | Graphics.LEFT);
                    else {
                        iY += lineHeight;
                        g.drawString(noteName(4) + "-" + noteName(9), iX + 2, iY + 1, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    iY += 2;
                    drawKey(g, "3", iX, iY);
                    drawKey(g, "9", iX + boxSize + 2, iY);
                    if (width > rowWidth)
                        g.drawString(noteName(3) + "-" + noteName(9), iX + boxSize * 2 + 4, iY + 1, Graphics.TOP | Graphics.LEFT);
                    else {
                        iY += lineHeight;
                        g.drawString(noteName(3) + "-" + noteName(9), iX + 2, iY + 1, Graphics.TOP | Graphics.LEFT);
                        // On a short and narrow screen, the last three rows are placed upward from
                        // the status row so they end above it.
                        iY = statusY - lineHeight * 4 - 2;
                    }
                }
                iY += lineHeight + 2;
                drawKey(g, "*", iX, iY);
                g.drawString(noteName(10), iX + boxSize + 2, iY + 1, Graphics.TOP | Graphics.LEFT);
                iY += lineHeight;
                drawKey(g, "0", iX, iY);
                g.drawString(noteName(11), iX + boxSize + 2, iY + 1, Graphics.TOP | Graphics.LEFT);
                iY += lineHeight;
                drawKey(g, "#", iX, iY);
                g.drawString(noteName(12), iX + boxSize + 2, iY + 1, Graphics.TOP | Graphics.LEFT);
                if (loop == false)
                    controlsDirty = false;
            }
        }
    }

    // Fretboard with the title of the exercise and the played note.
    private void drawSequence(Graphics g) {
        // Title at the top right: note, rhythm and pattern for exercise 3, or note and variant for
        // exercise 4.
        g.setFont(titleFont);
        g.setColor(0x993300);

        int iY = statusY - boxSize - 3;

        String strTitle;
        if (exerciseType == 3)
            strTitle = noteName(noteIndex) + " " + rhythmName(level) + " (" + pattern + ")";
        else
            strTitle = noteName(noteIndex) + " " + variantName(level);
        g.drawString(strTitle, panelRight - 5, 2, Graphics.TOP | Graphics.RIGHT);
        // When stopped and silent, the fretboard is drawn with step 0 and subStep 0. Otherwise the
        // current position is drawn and its note is named at the top left.
        if (state != STATE_RUNNING && playing == false) {
            grid.render(g, pattern, noteIndex, level, 0, 0);
        } else {
            if (playing)
                repaintPending = true;
            grid.render(g, pattern, noteIndex, level, step, subStep);

            g.setColor(0xff0000);
            if (exerciseType == 3)
                g.drawString(noteName(FretboardDiagram.fretInOctave(pattern, noteIndex, level, step)), 5, 2,
                        Graphics.TOP | Graphics.LEFT);
            else
                g.drawString(noteName(FretboardDiagram.noteInOctave(noteIndex, level, step, subStep)), 5, 2,
                        Graphics.TOP | Graphics.LEFT);
        }
        drawStatusBar(g, state);
    }

    /**
     * clearNotice resets the notice flags and the beat count and forces a full redraw. The midlet
     * then shows the trial text as an alert over this canvas, with 1000 passed as the last
     * argument.
     */
    private void drawNotice(Graphics g) {
        // Restore the canvas and show the trial notice alert.
        clearNotice();
        midlet.showAlert(strings.getEntry(DizLoader.TRIAL_NOTICE), true, canvas, 1000);
    }

    // Draw the small start/stop key row at the bottom of the screen.
    private void drawStatusBar(Graphics g, byte shownState) {
        String label;
        g.setFont(titleFont);
        g.setColor(0x993300);

        drawKey(g, "*", leftX, statusY - boxSize - 3);
        g.drawString(shownState == STATE_RUNNING ? "to'xta" : "chalish", leftX + boxSize + 2, statusY - boxSize - 2,
                Graphics.TOP | Graphics.LEFT);
        if (exerciseType == 3 || exerciseType == 4) {
            g.setFont(textFont);
            g.setColor(0xCC9933);

            // Names are read at SUBDIVISION_NAMES + subdivision - 1, so subdivision counts from 1.
            label = "[" + strings.getEntry(DizLoader.SUBDIVISION_NAMES + (subdivision - 1)) + "]";
            g.drawString(label, 2, statusY - boxSize - 2, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Sizes from initLayout: boxSize is the key tile, lineHeight the row pitch and bandHeight the
     * bottom band under the work area.
     */
    private int boxSize, lineHeight, bandHeight;

    // Simple tile used throughout the practice screens to represent one key.
    private void drawKey(Graphics g, String strKey, int strX, int strY) {
        // Saves the caller's colour and restores it at the end, so text drawn after the key keeps
        // its colour.
        int previousColor = g.getColor();
        int dX = boxSize, dY = boxSize;
        g.setColor(0xCCCCCC);
        g.fillRect(strX, strY, dX, dY);
        g.setColor(0);
        // Box
        g.drawRect(strX, strY, dX, dY);
        // Contours first relief
        g.setColor(0xFFFFFF);
        // White top and left edges on the grey tile give a raised look. drawRect makes the tile
        // boxSize + 1 px wide.
        g.drawLine(strX, strY, strX + dX, strY);
        g.drawLine(strX, strY, strX, strY + dY);
        // Text
        g.setColor(0);
        g.drawString(strKey, strX + dX / 2, strY + 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(previousColor);
    }

    // Paint the status panel with the current settings below the main area.
    // - viewMode= 1- ni ko'rsin
    // - viewMode= 2 piano priviz
    private void drawInfoPanel(Graphics g) {
        // Clearing dirty first means a new markDirty during this paint is not lost.
        dirty = false;
        g.setFont(titleFont);// to measure baseLine

        // Tiles the background image over the panel from statusY to the bottom.
        GraphicsUtil.tileImage(g, bgLeft, 0, statusY, width, height - statusY);

        g.setColor(0xFFCC00);
        // The second text row sits a baseline (or the full height, for a baseline of 2 or less)
        // plus 5 px below the panel top.
        int iY = statusY + 2 + 3; // 2-initial shift, 3 - gap between the lines
        if (titleFont.getBaselinePosition() <= 2)
            iY += titleFont.getHeight();
        else
            iY += titleFont.getBaselinePosition();

        // WRITE THE STATUS PARAMS
        if (exerciseType == 1) {
            // Sound state 2 is the click mode and shows only the volume. Otherwise the tic and tac
            // pitches are shown as well.
            if (sound.getState() == 2)
                g.drawString("click vol: " + volume, 3, statusY + 2, Graphics.TOP | Graphics.LEFT);
            else
                g.drawString("Hz: " + freqLow + "-" + freqHigh + " Ovoz: " + volume, 3, statusY + 2, Graphics.TOP | Graphics.LEFT);
            g.drawString(strings.getEntry(DizLoader.BPM_LABEL) + ": " + bpm + "  " + strings.getEntry(DizLoader.BEATS_LABEL)
                    + ": " + beatsPerBar, 3, iY, Graphics.TOP | Graphics.LEFT);

        } else if (exerciseType == 2) {
            g.drawString(strings.getEntry(DizLoader.OCTAVE_LABEL) + ": " + noteOctave + " " + strings.getEntry(DizLoader.TEMPO_LABEL) + ": " + tempo,
                    3, statusY + 2, Graphics.TOP | Graphics.LEFT);
            // While running, the last frequency is shown; while stopped, the loop setting is
            // shown.
            if (state == STATE_RUNNING)
                g.drawString("freq: " + sound.getLastFrequency() + " Hz", 3, iY, Graphics.TOP | Graphics.LEFT);
            else
                g.drawString("loop " + loopLabel(loop), 3, iY, Graphics.TOP | Graphics.LEFT);

        } else if (exerciseType == 3) {
            g.drawString(strings.getEntry(DizLoader.RHYTHM_LABEL) + ": " + noteName(noteIndex) + " " + rhythmName(level), 3, statusY + 2, Graphics.TOP | Graphics.LEFT);
            g.drawString(strings.getEntry(DizLoader.TEMPO_LABEL) + ": " + tempo, 3, iY, Graphics.TOP | Graphics.LEFT);

        } else if (exerciseType == 4) {
            g.drawString(strings.getEntry(DizLoader.VARIANT_LABEL) + ": " + noteName(noteIndex) + " " + variantName(level), 3,
                    statusY + 2, Graphics.TOP | Graphics.LEFT);
            g.drawString(strings.getEntry(DizLoader.TEMPO_LABEL) + ": " + tempo, 3, iY, Graphics.TOP | Graphics.LEFT);
        }

        // The menu label is drawn over the panel on a full canvas when the midlet is not paused.
        if (midlet.fullCanvasFlag && !midlet.isPaused) {
            if (labelImage != null)
                g.drawImage(labelImage, width, height, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (midlet.isFlipPhone)
            keypad.paint(g);

    }

    // Key help shown while the midlet is paused.
    private void drawControlsPanel(Graphics g) {
        g.setFont(textFont);
        int iY = 5;
        // Two key columns sit at the right edge. Example: width 176 and boxSize 15 give columns at
        // 139 and 156.
        int iX = width - (boxSize * 2 + 7);
        int iX2 = width - (boxSize + 5);

        g.setColor(0x000000);
        g.drawRect(1, 1, panelRight - 1, screenHeight - 1);
        GraphicsUtil.tileImage(g, bgRight, 2, 2, panelRight - 2, screenHeight - 2);
        g.setColor(0xffffff);
        g.drawString("Ovoz. +/- (" + volume + ")", 6, iY + 1, Graphics.TOP | Graphics.LEFT);
        drawKey(g, "5", iX, iY);
        drawKey(g, "0", iX2, iY);
        iY += lineHeight;
        if (exerciseType == 1) {

            g.drawString(strings.getEntry(DizLoader.BPM_LABEL) + " +/-", 6, iY + 1, Graphics.TOP | Graphics.LEFT);
            drawKey(g, ">", iX, iY);
            drawKey(g, "<", iX2, iY);
            iY += lineHeight;

            g.drawString(strings.getEntry(DizLoader.BEATS_LABEL) + " +/-", 6, iY + 1, Graphics.TOP | Graphics.LEFT);
            drawKey(g, "^", iX, iY);
            drawKey(g, "v", iX2, iY);
            iY += lineHeight;

            g.drawString("tic +/-", 6, iY + 1, Graphics.TOP | Graphics.LEFT);
            drawKey(g, "1", iX, iY);
            drawKey(g, "7", iX2, iY);

            iY += lineHeight;
            g.drawString("tac +/-", 6, iY + 1, Graphics.TOP | Graphics.LEFT);
            drawKey(g, "3", iX, iY);
            drawKey(g, "9", iX2, iY);

            iY += lineHeight;
            // The click/beep switch is offered only for sound states above 1. The text names the
            // state that key # would switch to.
            if (sound.getState() > 1) {
                if (sound.getState() == 2)
                    g.drawString("click => beep", 6, iY + 1, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawString("beep => click", 6, iY + 1, Graphics.TOP | Graphics.LEFT);
                drawKey(g, "#", iX2, iY);
                iY += lineHeight;
            }
        } else if (exerciseType == 2) {
            g.drawString(strings.getEntry(DizLoader.TEMPO_LABEL) + " +/-", 6, iY + 1, Graphics.TOP | Graphics.LEFT);
            drawKey(g, ">", iX, iY);
            drawKey(g, "<", iX2, iY);
            iY += lineHeight;

            g.drawString(strings.getEntry(DizLoader.OCTAVE_LABEL) + " +/-", 6, iY + 1, Graphics.TOP | Graphics.LEFT);
            drawKey(g, "^", iX, iY);
            drawKey(g, "v", iX2, iY);
            iY += lineHeight;

            // Shows the value the loop key would switch to, not the current one. The view row
            // below likewise names the other view.
            g.drawString("loop " + loopLabel(!loop) + ":", 6, iY + 1, Graphics.TOP | Graphics.LEFT);
            drawKey(g, "*", iX2, iY);
            iY += lineHeight;

            if (viewMode == 1)
                g.drawString(strings.getEntry(DizLoader.VIEW_LABEL) + " " + getTypeLabel(2) + ":", 6, iY + 1, Graphics.TOP | Graphics.LEFT);
            else
                g.drawString(strings.getEntry(DizLoader.VIEW_LABEL) + " " + getTypeLabel(1) + ":", 6, iY + 1, Graphics.TOP | Graphics.LEFT);
            drawKey(g, "#", iX2, iY);
            iY += lineHeight;
        } else if (exerciseType == 3 || exerciseType == 4) {
            g.drawString(strings.getEntry(DizLoader.TEMPO_LABEL) + " +/-", 6, iY + 1, Graphics.TOP | Graphics.LEFT);
            drawKey(g, "1", iX, iY);
            drawKey(g, "7", iX2, iY);
            iY += lineHeight + 2;

            g.drawString(strings.getEntry(DizLoader.NOTE_LABEL) + " +/-", 6, iY + 1, Graphics.TOP | Graphics.LEFT);
            drawKey(g, "v", iX, iY);
            drawKey(g, "^", iX2, iY);
            iY += lineHeight;

            if (exerciseType == 3)
                g.drawString(strings.getEntry(DizLoader.RHYTHM_LABEL) + " +/-", 6, iY + 1, Graphics.TOP | Graphics.LEFT);
            else
                g.drawString(strings.getEntry(DizLoader.VARIANT_LABEL) + " +/-", 6, iY + 1, Graphics.TOP | Graphics.LEFT);
            drawKey(g, ">", iX, iY);
            drawKey(g, "<", iX2, iY);
            iY += lineHeight;

            if (exerciseType == 3) {
                g.drawString("variantlar:", 6, iY, Graphics.TOP | Graphics.LEFT);
                drawKey(g, "3", iX2, iY);
                iY += lineHeight;
            }
            g.drawString(strings.getEntry(DizLoader.SUBDIVISION_LABEL) + ":", 6, iY, Graphics.TOP | Graphics.LEFT);
            drawKey(g, "#", iX2, iY);
            iY += lineHeight;

            // Shows the current subdivision and the next one; after 4 it wraps to the first name.
            // Example: subdivision 2 shows entry 1 then entry 2 from SUBDIVISION_NAMES.
            g.drawString(" [" + strings.getEntry(DizLoader.SUBDIVISION_NAMES + (subdivision - 1)) + " => "
                    + (subdivision == 4 ? strings.getEntry(DizLoader.SUBDIVISION_NAMES)
                            : strings.getEntry(DizLoader.SUBDIVISION_NAMES + subdivision))
                    + "]", 6, iY, Graphics.TOP | Graphics.LEFT);
            iY += lineHeight;
        }

    }

    /**
     * Set by openNotice and cleared by clearNotice, which runs from drawNotice on the next paint.
     */
    private boolean noticeOpen = false;

    /**
     * Turning loop off also stops all sounds, so a repeating note ends at once.
     */
    private void setLoop(boolean value) {
        loop = value;
        if (loop == false)
            sound.stopAll();
        dirty = true;
        requestRepaint(false);
    }

    // Repaint right away; repaintControls keeps the key panel marked for redraw.
    private void requestRepaint(boolean repaintControls) {
        // repaintControls keeps the key panel marked so the worker keeps repainting it.
        repaintPending = true;
        if (repaintControls) {
            controlsDirty = true;
        } else {
            controlsDirty = false;
        }
        // serviceRepaints returns only after the pending paint is done, so the screen is up to
        // date when this method returns.
        if (canvas.isShown()) {
            canvas.repaint();
            canvas.serviceRepaints();
        }

    }

    /**
     * Reset when the metronome starts and when the notice is cleared. In trial mode nextBeat stops
     * at 80.
     */
    private int holdCount = 0; // beats played since the metronome started

    private void openNotice() {
        // Only trial builds show the notice; otherwise this does nothing.
        if (midlet.isTrial == false) {
            return;
        }
        noticeOpen = true;
        // The key that hit the trial limit is discarded so it does not repeat after the notice.
        keyCode = -1;
        needsBackground = true;
        requestRepaint(false);
    }

    /**
     * Resets the trial beat count and asks for a full redraw from a white background.
     */
    private void clearNotice() {
        noticeOpen = false;
        holdCount = 0;
        needsBackground = true;
        dirty = true;
        repaintPending = true;
    }

    /**
     * Show the popup message, or hide it when called with null, 0, 0.
     */
    public void showMessage(String msg, int type, int t) {
        // Only the exact null, 0, 0 triple hides the popup. Any other call shows msg, passing
        // whether t is 1 together with t itself.
        if (msg == null && type == 0 && t == 0) {
            popup.hide();
        } else {
            popup.show(msg, type, t == 1, t);
        }
        // The repaint is forced at once, so the message appears before long work that follows on
        // the calling thread.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    private void toggleView() {
        // In trial mode, switching views opens the notice instead.
        if (midlet.isTrial) {
            openNotice();
            return;
        }
        if (viewMode < 2)
            viewMode++;
        else
            viewMode = 1;
        requestRepaint(false);
    }

    /**
     * leftImage and rightImage depend on the mode: the two alternating metronome images, or the
     * guitar and piano images. They stay null if loading fails.
     */
    private Image leftImage = null;
    private Image rightImage = null;
    /**
     * Background tiles for the info panel and the paused help panel.
     */
    private Image bgLeft = null;
    private Image bgRight = null;
    /**
     * labelImage is the short menu label drawn over the info panel.
     */
    private Image bufferImage = null; // softkey bar for the full canvas mode
    private Image labelImage = null;

    /**
     * Loads the images for exerciseType and builds the two softkey label images. A failed load
     * leaves the images null and does not stop the rest.
     */
    public void loadImages() {
        if (exerciseType == 1) {
            try {
                leftImage = Image.createImage("/metroL.png");
                rightImage = Image.createImage("/metroR.png");
            } catch (Exception e) {
                leftImage = null;
                rightImage = null;
            }
        } else if (exerciseType == 2) {
            try {
                leftImage = Image.createImage("/chitarra1.png");
                rightImage = Image.createImage("/piano1.png");

                // Both instrument images are right-aligned 2 px from panelRight, so panelRight
                // must be set before this runs.
                imageX = panelRight - 2 - leftImage.getWidth();
                altX = panelRight - 2 - rightImage.getWidth();
                imageY = altY = 3;
            } catch (Exception e) {
                leftImage = null;
                rightImage = null;
            }
        }
        try {
            bgLeft = Image.createImage("/sfondo1.png");
            bgRight = Image.createImage("/sfondo2.png");
        } catch (Exception e) {
            bgLeft = null;
            bgRight = null;
        }

        // softkey bar for the full canvas mode
        bufferImage = Image.createImage(width, softkeyHeight);
        Graphics ig = bufferImage.getGraphics();
        ig.setColor(0x006699);
        ig.fillRect(0, 0, width, softkeyHeight);
        ig.setFont(titleFont);
        ig.setColor(0xFFCC00);

        int iX = width / 2;
        // Special devices get one menu label, placed by the midlet's anchor. Other devices get
        // both softkey labels, right and left.
        if (midlet.specialDevice) {
            // On these devices one menu label is drawn, placed by the soft label anchor.
            if (midlet.softLabelAnchor == Graphics.LEFT)
                iX = 2;
            else if (midlet.softLabelAnchor == Graphics.RIGHT)
                iX = width - 2;
            ig.drawString(strings.getEntry(DizLoader.MENU_LABEL), iX, 1, Graphics.TOP | midlet.softLabelAnchor);

        } else {
            ig.drawString(strings.getEntry(DizLoader.RIGHT_SOFTKEY_LABEL), width - 2, 1, Graphics.TOP | Graphics.RIGHT);
            ig.drawString(strings.getEntry(DizLoader.LEFT_SOFTKEY_LABEL), 2, 1, Graphics.TOP | Graphics.LEFT);
        }
        ig = null;

        // small label drawn over the status panel
        StringBuffer tmpStr = new StringBuffer();

        // A centre anchor adds a leading "<" to the small label.
        if (midlet.specialDevice && midlet.softLabelAnchor == Graphics.HCENTER)
            tmpStr.append("<");
        // Screens 140 px wide or less show only the first three characters of the menu label.
        if (width > 140)
            tmpStr.append(strings.getEntry(DizLoader.MENU_LABEL));
        else
            tmpStr.append(strings.getEntry(DizLoader.MENU_LABEL).substring(0, 3));
        // The label box is 3 px wider than its text, and the text is right-aligned 2 px from its
        // edge.
        int iLabelBoxW = titleFont.stringWidth(tmpStr.toString()) + 3;
        labelImage = Image.createImage(iLabelBoxW, softkeyHeight);
        ig = labelImage.getGraphics();
        ig.setColor(0x006699);
        ig.fillRect(0, 0, iLabelBoxW, softkeyHeight);
        ig.setFont(titleFont);
        ig.setColor(0xFFCC00);

        ig.drawString(tmpStr.toString(), iLabelBoxW - 2, 1, Graphics.TOP | Graphics.RIGHT);
        ig = null;
    }

    /**
     * Turns the hold time into a step size. Press: pressTicks 1 gives step 1 and becomes 2. At 2
     * and 3 the result is 0, which pauses the repeat. From 4 every worker pass gives 1, from 8 it
     * gives 10 and above 10 it gives 100.
     */
    private int readKeyStep() {// return step depends only on length of the key pressed
        int keyStep = 0;

        if (pressTicks == 1 || pressTicks > 3) { // first press or a long hold
            keyStep = 1;
            if (pressTicks > 7 && pressTicks <= 10)
                keyStep = 10;
            else if (pressTicks > 10)
                keyStep = 100;
            else if (pressTicks == 1)
                pressTicks = 2;
        }
        return keyStep;
    }

    private String getTypeLabel(int view) {
        if (view == 1)
            return strings.getEntry(DizLoader.GUITAR_LABEL);
        else if (view == 2)
            return strings.getEntry(DizLoader.PIANO_LABEL);
        // Any view other than 1 or 2 gets an empty label.
        return "";
    }

    private String loopLabel(boolean on) {
        if (on)
            return "Bor";
        else
            return "Yo'q";
    }

    /**
     * Adds keyStep only while below the cap and then clamps, so the result never passes bound;
     * for example 245 with cap 250 and step 10 gives 250. It always sets dirty so the info panel
     * is repainted.
     */
    private int clampUp(int value, int bound, int keyStep) {
        int result = value;
        if (result < bound)
            result += keyStep;
        if (result > bound)
            result = bound;// checking bounding
        dirty = true;
        return result;
    }

    /**
     * Mirror of clampUp: subtracts only while above the bound, then clamps. Example: 15 with bound
     * 10 and step 10 gives 5 and then 10.
     */
    private int clampDown(int value, int bound, int keyStep) {
        int result = value;
        if (result > bound)
            result -= keyStep;
        if (result < bound)
            result = bound;// checking bounding
        dirty = true;
        return result;
    }

    private void updateTempo() {// bpm, beatMs
        // Milliseconds per beat; at 80 bpm this is 60000 / 80 = 750. bpm is kept in 10..250 by the
        // key handlers, so the division is safe for those values, but a stored zero in
        // midlet.metronomeBpm would throw here.
        beatMs = 60000 / bpm;
        // The ticker period follows the new beat length.
        timer.setPeriod(beatMs);
        requestRepaint(false);
    }

    /**
     * Format note names for compact display on the canvas.
     */
    private String noteName(int noteNumber) {
        // Note numbers count from 1 into NOTE_NAMES. 0 or less gives an empty string.
        return noteNumber > 0 ? strings.getEntry(DizLoader.NOTE_NAMES + noteNumber - 1) : "";
    }

    // Rhythm-rule label used in the exercise summary header.
    private String rhythmName(int level) {
        // Levels count from 1. 0 or less returns null.
        return level > 0 ? strings.getEntry(DizLoader.RHYTHM_NAMES + level - 1) : null;
    }

    private String variantName(int level) {
        return level > 0 ? strings.getEntry(DizLoader.VARIANT_NAMES + level - 1) : null;
    }

    /**
     * Forward command events from the platform UI to the shared midlet command
     * dispatcher.
     */
    public void forwardCommand(Command cmd, Displayable disp) {
        // After a stop or shutdown, commands are no longer forwarded.
        if (stopped || popup == null)
            return;

        midlet.commandAction(cmd, disp);
    }

    /**
     * Cache the pressed key and its canvas-specific meaning for the next tick.
     */
    protected void onKeyPressed(int keyEvent) {
        if (stopped || popup == null)
            return;

        // The key is only recorded here. The worker thread acts on it on its next pass, through
        // tick or updateState.
        keyCode = GraphicsUtil.keyToIndex(keyEvent,
                canvas.getGameAction(keyEvent), midlet.useGameActions);
        pressTicks = 1; // key hold starts
    }

    /**
     * Clear the held key, except for a looped note in the note exercise.
     */
    protected void onKeyReleased(int keyEvent) {
        // In the note exercise with loop on and the midlet not paused, keyCode is kept after
        // release so the note is played again once the current one ends.
        if (exerciseType == 2) {
            if (loop == false || midlet.isPaused)
                keyCode = -1;
        } else {
            keyCode = -1;
        }
        pressTicks = 0;
        canvas.repaint();
    }

    /**
     * Keys 13 and 14 act once per press. The other keys repeat with the step from readKeyStep.
     * Tempo and volume steps are capped at 10: a long hold at 80 bpm moves to 90, not 180.
     */
    private void handleMetronomeKeys() {
        int iX;
        if (keyCode == 13) { // start/pause metronome
            keyCode = -1;
            toggleStart();
        } else if (keyCode == 14) { // switch between click and beep
            keyCode = -1;
            // Swaps between sound states 2 and 3. Any other state is left unchanged.
            if (sound.getState() == 3) {
                sound.setState(2);
            } else if (sound.getState() == 2) {
                sound.setState(3);
            }
            dirty = true;
        }
        // step grows with the hold time
        else if ((iX = readKeyStep()) > 0) {
            if (keyCode == 4) { // tempo down
                if (iX > 10)
                    iX = 10;
                bpm = clampDown(bpm, 10, iX);
                updateTempo();
            } else if (keyCode == 6) { // tempo up
                if (iX > 10)
                    iX = 10;
                bpm = clampUp(bpm, 250, iX);
                updateTempo();
            } else if (keyCode == 2) {
                // Beats per bar move by 1 however long the key is held.
                beatsPerBar = clampUp(beatsPerBar, 10, 1);
            } else if (keyCode == 8) {
                beatsPerBar = clampDown(beatsPerBar, 1, 1);
            } else if (keyCode == 1) {
                // Tic and tac pitches are limited to 1..maxFrequency; maxFrequency is 13288, or 1976 on
                // Nokia.
                freqLow = clampUp(freqLow, maxFrequency, iX);
            } else if (keyCode == 7) {
                freqLow = clampDown(freqLow, 1, iX);
            } else if (keyCode == 3) {
                freqHigh = clampUp(freqHigh, maxFrequency, iX);
            } else if (keyCode == 9) {
                freqHigh = clampDown(freqHigh, 1, iX);
            } else if (keyCode == 5) { // volume up
                if (iX > 10)
                    iX = 10;
                volume = clampUp(volume, 128, iX);
                if (midlet.soundEnabled)
                    sound.setGain(volume);
                else
                    sound.setGain(0);
            } else if (keyCode == 0) { // volume down
                if (iX > 10)
                    iX = 10;
                volume = clampDown(volume, 0, iX);
                if (midlet.soundEnabled)
                    sound.setGain(volume);
                else
                    sound.setGain(0);
            }
        }
    }

    private void handleExerciseKeys() {
        // In guitar view a local copy of the octave is capped, so noteOctave itself is not
        // changed.
        int octave = noteOctave;
        byte octaveShift = 0;
        // On Nokia, octaveShift is 1. It lowers some guitar notes by one octave and raises the
        // listed piano notes by one octave.
        if (midlet.isNokia)
            octaveShift = 1;

        if (viewMode == 1) {
            // In guitar view, outside Nokia, the base octave is capped at maxOctave - 2, leaving
            // room for the +1 octave used by keys 5 and 26 below.
            if (!midlet.isNokia && octave > maxOctave - 2)
                octave = maxOctave - 2;
            if (keyCode == 13) { // toggle loop
                keyCode = -1;
                setLoop(!loop);
            } else if (keyCode == 1) {
                // Example off Nokia with noteOctave 6 and maxOctave 6: the octave is capped to 4,
                // so this key plays note 8 at octave 3, and key 26 plays note 13 at octave 5.
                playNote(8, octave - 1);
            } else if (keyCode == 22) {
                playNote(1, octave - octaveShift);
            } else if (keyCode == 3) {
                playNote(6, octave);
            } else if (keyCode == 24) {
                playNote(11, octave);
            } else if (keyCode == 5) {
                playNote(3, octave + (octaveShift == 1 ? 0 : 1));
            } else if (keyCode == 26) {
                playNote(13, octave + 1);
            } else
                handleSettingKeys();
        } else {
            if (keyCode == 13) {
                // In piano view the octave comes from noteOctave directly. playNote clamps it to
                // 1..maxOctave.
                playNote(10, noteOctave + octaveShift);
            } else if (keyCode == 14) {
                playNote(12, noteOctave + octaveShift);
            } else if (keyCode == 1) {
                playNote(1, noteOctave);
            } else if (keyCode == 22) {
                playNote(2, noteOctave);
            } else if (keyCode == 3) {
                playNote(3, noteOctave);
            } else if (keyCode == 24) {
                playNote(4, noteOctave + octaveShift);
            } else if (keyCode == 5) {
                playNote(5, noteOctave + octaveShift);
            } else if (keyCode == 26) {
                playNote(6, noteOctave + octaveShift);
            } else if (keyCode == 7) {
                playNote(7, noteOctave + octaveShift);
            } else if (keyCode == 28) {
                playNote(8, noteOctave + octaveShift);
            } else if (keyCode == 9) {
                playNote(9, noteOctave + octaveShift);
            } else if (keyCode == 0) {
                playNote(11, noteOctave + octaveShift);
            } else
                handleSettingKeys();
        }

        // Without loop, the key is consumed after one note; with loop, it stays until release.
        if (loop == false)
            keyCode = -1;
    }

    /**
     * Option keys shared by the note exercise and the paused screen. Loop and view switch only
     * while paused. Octave changes by one per press. Tempo uses the full hold step but is clamped
     * to 20..200; for example 150 plus 100 gives 200. Volume changes only while paused, with a
     * step capped at 10.
     */
    private void handleSettingKeys() {
        int iX;
        // OPTION KEYS
        if (midlet.isPaused && keyCode == 13) {
            setLoop(!loop);
            keyCode = -1;
        } else if (midlet.isPaused && keyCode == 14)
        {
            toggleView();
            keyCode = -1;
        } else if (keyCode == 2) {
            // noteOctave is the octave used for notes, kept in 1..maxOctave and moved one per
            // press, so the key is consumed at once.
            noteOctave = clampUp(noteOctave, maxOctave, 1);
            keyCode = -1;
        } else if (keyCode == 8) {
            noteOctave = clampDown(noteOctave, 1, 1);
            keyCode = -1;
        } else if ((iX = readKeyStep()) > 0) {
            if (keyCode == 4)
                tempo = clampDown(tempo, 20, iX);
            else if (keyCode == 6)
                tempo = clampUp(tempo, 200, iX);

            else if (midlet.isPaused && keyCode == 5) {
                if (iX > 10)
                    iX = 10;
                volume = clampUp(volume, 128, iX);
                if (midlet.soundEnabled)
                    sound.setGain(volume);
                else
                    sound.setGain(0);
            } else if (midlet.isPaused && keyCode == 0) {
                if (iX > 10)
                    iX = 10;
                volume = clampDown(volume, 0, iX);
                if (midlet.soundEnabled)
                    sound.setGain(volume);
                else
                    sound.setGain(0);
            }
        }

    }

    /**
     * Route rhythm-style exercise keys based on whether the midlet is paused.
     */
    private void handleRhythmKeys(boolean paused) {
        // The level moves by 1 per step within 1..22 or 1..7. Notes move within 1..12. In trial
        // mode, raising the level from 3 or above opens the notice instead. Tempo steps are capped
        // at 10, but the volume keys here use the uncapped step.
        int iX;
        // Key 13 starts or stops the exercise only when not paused; paused is true when called
        // from updateState for the paused midlet.
        if (keyCode == 13 && !paused) { // start/stop only while not paused
            keyCode = -1;
            startExercise();
        } else if ((iX = readKeyStep()) > 0) {
            if (keyCode == 4 || keyCode == 24) {
                level = clampDown(level, 1, 1);
            } else if (keyCode == 3) {
                if (exerciseType == 3) {
                    if (pattern == 3)
                        pattern = 1;
                    else
                        pattern++;
                }
            } else if (keyCode == 6 || keyCode == 26) {
                if (midlet.isTrial && this.level >= 3) {
                    openNotice();
                    return;
                }
                if (exerciseType == 3)
                    level = clampUp(level, 22, 1);
                else
                    level = clampUp(level, 7, 1);
            } else if (keyCode == 2 || keyCode == 22) {
                noteIndex = clampDown(noteIndex, 1, 1);
            } else if (keyCode == 8 || keyCode == 28) {
                noteIndex = clampUp(noteIndex, 12, 1);
            } else if (keyCode == 1) {
                if (iX > 10)
                    iX = 10;
                tempo = clampUp(tempo, 200, iX);
                // Tempo changes during a round set the period to tempo * 10 ms, without the 50 ms
                // that beginRound adds.
                timer.setPeriod(tempo * 10);
            } else if (keyCode == 7) {
                if (iX > 10)
                    iX = 10;
                tempo = clampDown(tempo, 20, iX);
                timer.setPeriod(tempo * 10);
            } else if (keyCode == 5) {
                volume = clampUp(volume, 128, iX);
                if (midlet.soundEnabled)
                    sound.setGain(volume);
                else
                    sound.setGain(0);
            } else if (keyCode == 0) {
                volume = clampDown(volume, 0, iX);
                if (midlet.soundEnabled)
                    sound.setGain(volume);
                else
                    sound.setGain(0);
            } else if (keyCode == 14) {
                // cycleMode(0) advances the fretboard's mode and returns the new subdivision.
                subdivision = grid.cycleMode((byte) 0);
            }
        }
    }

    /**
     * PAUSED starts the metronome; any other state pauses it.
     */
    private void toggleStart() {
        if (state == STATE_PAUSED)
            startMetronome();
        else
            pauseMetronome();
    }

    private void startMetronome() {
        // beat starts at 1 and nextBeat advances before playing. With 4 beats per bar, the first
        // callback plays beat 2 and the tac comes after beat 4.
        beat = 1;
        updateTempo();
        state = STATE_RUNNING;
        beatPhase = true;
        // Restarts the trial beat count on every start.
        holdCount = 0;
        timer.start();
        requestRepaint(false);
    }

    private void pauseMetronome() {
        state = STATE_PAUSED;
        timer.pause();

        requestRepaint(false);
    }

    /**
     * Each ticker call flips beatPhase, advances beat with wrap to 1, redraws, and plays tac with
     * a long vibration on beat 1 or tic with a short vibration otherwise.
     */
    private void nextBeat() {
        if (state == STATE_RUNNING) {
            holdCount++;

            // the trial version stops after 80 beats
            if (midlet.isTrial && this.holdCount >= 80) {
                openNotice();
                pauseMetronome();
                return;
            }

            beatPhase = !beatPhase;
            if (beat >= beatsPerBar)
                beat = 1;
            else
                beat++;

            playing = true;
            requestRepaint(false);
            if (beat == 1) {
                if (midlet.vibrationEnabled)
                    sound.vibrateLong();
                sound.playTac(freqHigh);
            }

            else {
                if (midlet.vibrationEnabled)
                    sound.vibrateShort();
                sound.playTic(freqLow);
            }

        }
    }

    /**
     * Acts as a toggle. From PAUSED it starts a round (on Nokia the sounds are prepared again
     * first, with the popup shown); otherwise it stops.
     */
    private void startExercise() {
        if (state == STATE_PAUSED) {
            if (midlet.isNokia) {
                showMessage("precharging sounds ...", 0, 1);
                requestRepaint(false);
                sound.initSounds(2000, false);
                showMessage(null, 0, 0);
                requestRepaint(false);
            }

            beginRound();
        } else
            stopExercise();
    }

    /**
     * Each round starts on step 6, subStep 1. The period is tempo * 10 + 50 ms, so tempo 50 gives
     * 550 ms. The first note plays at once; the ticker plays the rest. direction is not reset
     * here.
     */
    private void beginRound() {
        state = STATE_RUNNING;
        step = 6;
        subStep = 1;
        timer.setPeriod(tempo * 10 + 50);
        timer.start();

        if (exerciseType == 3)
            playStep(step);
        else
            playStepWithSub(step, subStep);
    }

    /**
     * Pausing the ticker first means no step fires after the state changes. subStep is reset for
     * the next round.
     */
    private void stopExercise() {
        timer.pause();
        state = STATE_PAUSED;

        if (midlet.isNokia)
            sound.stopAll();
        subStep = 1;
        requestRepaint(false);
    }

    /**
     * Plays the note of one fretboard string. The note number and octave come from
     * FretboardDiagram. On Nokia, note numbers 3 or less drop one octave.
     */
    private void playStep(int layer) {
        step = layer;
        playing = true;
        long duration = 2000L;

        int freq = FretboardDiagram.fretInOctave(pattern, noteIndex, level, layer);
        int octave = FretboardDiagram.octaveOfFret(pattern, noteIndex, level, layer);
        if (midlet.isNokia && freq <= 3)
            octave--;
        requestRepaint(false);
        // The note lasts tempo * 10 + 10 ms (510 ms at tempo 50), except on Nokia while running,
        // where it lasts 2000 ms.
        if (!midlet.isNokia || state == STATE_PAUSED)
            duration = tempo * 10L + 10L;
        else {
            duration = 2000L;
        }
        sound.playNote(freq, octave, duration);
    }

    /**
     * Same as playStep, but the note and octave are chosen by string and sub-position for exercise
     * 4.
     */
    private void playStepWithSub(int layer, int subdiv) {
        step = layer;
        playing = true;
        long duration = 2000L;
        int freq = FretboardDiagram.noteInOctave(noteIndex, level, layer, subdiv);
        int octave = FretboardDiagram.noteOctave(noteIndex, level, layer, subdiv);
        if (midlet.isNokia && freq <= 3)
            octave--;

        requestRepaint(false);
        if (!midlet.isNokia || state == STATE_PAUSED)
            duration = tempo * 10L + 10L;
        else
            duration = 2000L;
        sound.playNote(freq, octave, duration);
    }

    // Move to the previous string that has a note and play it.
    private void previousStep() {
        // Steps 6, 5, ..., 0 and then wraps to 6. Strings whose note number is 0 are skipped, so
        // only strings with a note are played.
        int note = 0;
        while (note == 0) {
            if (step <= 0)
                step = 6;
            else
                step--;
            note = FretboardDiagram.fretInOctave(pattern, noteIndex, level, step);
        }
        playStep(step);
    }

    // Walk the note positions down and back up, skipping empty ones, and play the next one.
    private void advanceSubStep() {
        // Moving down, subStep runs 1 to 3 and then the walk goes one string lower. After string 0
        // it turns up at string 1, from subStep 2 (or 1 for level 5). Moving up, subStep runs 3 to
        // 1 and then one string higher. At string 6 it turns down again. Positions with note 0 are
        // skipped.
        int cursor = 0;
        while (cursor == 0) {
            if (direction == 0) {
                if (subStep == 3) {
                    if (step == 0) {
                        direction = 1;
                        step = 1;
                        if (level == 5)
                            subStep = 1;
                        else
                            subStep = 2;
                    } else {
                        subStep = 1;
                        step--;
                    }
                } else
                    subStep++;
            } else {
                if (subStep == 1) {
                    if (step == 6) {
                        direction = 0;
                        step = 6;
                    } else {
                        subStep = 3;
                        step++;
                    }
                } else
                    subStep--;
            }
            cursor = FretboardDiagram.noteInOctave(noteIndex, level, step, subStep);

        }
        playStepWithSub(step, subStep);
    }

    /**
     * Play the given note in the given octave, unless a looped note is still
     * playing.
     */
    private void playNote(int note, int octave) {
        // Plays one note for tempo * 10 ms (500 ms at tempo 50) and records it in noteIndex for
        // the painters.
        int freq;

        // With loop on, a new note waits until the current one ends, so a held key repeats instead
        // of restarting the note.
        if (loop == true && sound.isSoundPlaying())
            return;

        playing = true;
        noteIndex = note;
        freq = noteIndex;
        if (note == 13)
            freq = 8;// same note as 8

        // The octave is clamped to 1..maxOctave; maxOctave is 6, or 4 on Nokia.
        if (octave > maxOctave)
            octave = maxOctave;
        else if (octave < 1)
            octave = 1;
        sound.playNote(freq, octave, tempo * 10);

        dirty = true;
        // The true argument keeps the key panel marked, so the worker keeps repainting while the
        // note sounds.
        requestRepaint(true);
    }
}
