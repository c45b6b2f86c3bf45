/*
 * Routes every key, pointer, paint and command event of one full-screen canvas to a single active
 * screen, picked in a fixed order: the help screen if set, otherwise the game view if set,
 * otherwise the splash screen. The setters register those screens and switch each screen's own
 * canvas to full-screen mode. Added commands go into a back slot (BACK or EXIT type) or a primary
 * slot, and are mirrored onto the help screen. A touch on the left or right soft-key area of the
 * active screen's keypad overlay later fires the command held in those slots.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// full-screen canvas that maps touches to keys and soft-key commands
class ButtonCanvas extends Canvas implements CommandListener, CanvasController {

    /**
     * Once set, the help screen takes every event ahead of the game view, and the game view ahead
     * of the splash screen, so the splash screen is used only while both are null.
     */
    private RhythmCanvas   gameView     = null;
    private SplashScreen   splashScreen = null;
    private MenuScreen     helpScreen   = null;
    /**
     * Last added command that is neither BACK nor EXIT; the left soft area fires it, and so does
     * the right one when no back command is held.
     */
    private Command        primaryCommand = null;
    private Command        backCommand  = null;

    ButtonCanvas() {
        setCommandListener(this);
    }
    public void setGameView(RhythmCanvas gameView) {
        this.gameView = gameView;
        // Switches the game view's own canvas to full-screen mode, not this one.
        gameView.canvas.setFullScreenMode(true);
    }
    public void setSplashScreen(SplashScreen splashScreen) {
        this.splashScreen = splashScreen;
        splashScreen.canvas.setFullScreenMode(true);
    }
    public void setHelpScreen(MenuScreen helpScreen) {
        this.helpScreen = helpScreen;
        helpScreen.canvas.setFullScreenMode(true);
    }
    /**
     * Each slot remembers one command: a second BACK or EXIT command replaces the first, and the
     * same holds for any other type.
     */
    public void addCommandToScreen(Command command) {
        if( command.getCommandType() == Command.BACK ||
            command.getCommandType() == Command.EXIT) {
            backCommand = command;
        }
        else {
            primaryCommand = command;
        }
        addCommand( command );
        if (helpScreen != null)
            helpScreen.addCommand(command);
    }
    public void removeCommandFromScreen(Command command) {
       // The slot is cleared by type alone, so removing any BACK or EXIT command empties the back
       // slot even if it held a different command.
       if( command.getCommandType() == Command.BACK ||
            command.getCommandType() == Command.EXIT) {
            backCommand = null;
        }
        else {
            primaryCommand = null;
        }
        removeCommand( command );
        if (helpScreen != null)
            helpScreen.removeCommand(command);
    }
    public void hideNotify() {
        // Only the game view is told about losing visibility; help and splash screens get no
        // notice here.
        if (gameView != null) gameView.pausePlaying();
    }
    public void keyPressed(int keyCode) {
        if (helpScreen != null) {
            helpScreen.keyPressed(keyCode);
        } else {
            if (gameView != null) gameView.onKeyPressed(keyCode);
            else
                splashScreen.handleKey(keyCode);
        }
    }
    public void keyReleased(int keyCode) {
        if( helpScreen != null ) {
            helpScreen.keyReleased(keyCode);
        }
        else {
            if (gameView != null ) gameView.onKeyReleased(keyCode);
            else
                splashScreen.onKeyReleased(keyCode);
        }
    }
    public void paint(Graphics g) {
        if( helpScreen != null ) {
            helpScreen.paint(g);
        }
        else {
            if( gameView != null ) gameView.paint(g);
            else
                splashScreen.paintScreen(g);
        }
    }
    /**
     * The active screen always receives this canvas as the source, whatever displayable the call
     * came from.
     */
    public void commandAction(Command cmd, Displayable disp) {         
        if( helpScreen != null ) {
            helpScreen.commandAction(cmd, this);
        }
        else {
            if( gameView != null ) gameView.forwardCommand(cmd, this);
            else
                splashScreen.forwardCommand(cmd, this);
        }
    }
    /**
     * A touch release carries no key, so the active screen is sent key code 0.
     */
    protected void pointerReleased(int x, int y) {
        if( helpScreen != null ) {
            helpScreen.keyReleased(0);
        }
        else {
            if( gameView != null ) gameView.onKeyReleased(0);
            else
                splashScreen.onKeyReleased(0);
        }
    }
    protected void pointerPressed(int x, int y) {
        // left and right soft key codes
        final int PRC = -6, RGT = -7;
        byte key;
        if( helpScreen != null ) {
            key = helpScreen.overlay.keyAt(x, y);
        }
        else {
            if( gameView != null )
                key = gameView.keypad.keyAt(x, y);
            else
                key = splashScreen.overlay.keyAt(x, y);
        }
        // A zero from keyAt is ignored, so a touch that hits no overlay key does nothing.
        if (key ==  0)
            return;
        // The left soft area fires the primary command; without one it drops through to the last
        // branches and is delivered as key -6.
        if (key == PRC && primaryCommand != null) {
            if( helpScreen != null ) {
                helpScreen.commandAction(primaryCommand, this);
            }
            else {
                if( gameView != null ) gameView.forwardCommand(primaryCommand, this);
                else
                    splashScreen.forwardCommand(primaryCommand, this);
            }
        }
        else if (key == RGT) {
            // The right soft area prefers the back command and falls back to the primary one; with
            // neither held the touch does nothing.
            if( backCommand != null ) {
                if( helpScreen != null ) {
                    helpScreen.commandAction(backCommand, this);
                }
                else {
                    if( gameView != null ) gameView.forwardCommand(backCommand, this);
                    else
                        splashScreen.forwardCommand(backCommand, this);
                }
            }
            else if( primaryCommand != null ) {
                if( helpScreen != null ) {
                    helpScreen.commandAction(primaryCommand, this);
                }
                else {
                    if( gameView != null ) gameView.forwardCommand(primaryCommand, this);
                    else
                        splashScreen.forwardCommand(primaryCommand, this);
                }
            }
        }
        else if (helpScreen != null) {
            // Any other overlay key reaches the active screen as an ordinary key press.
            helpScreen.keyPressed(key);
        } else if (gameView != null ) {
            gameView.onKeyPressed(key);
        }
        else {
            splashScreen.handleKey(key);
        }
    }
}
