/*
 * Routes key, paint and command events of one canvas to a single active screen: the help screen if
 * set, otherwise the game view if set, otherwise the splash screen. Unlike the touch-aware canvas,
 * it keeps no command slots, handles no pointer events and leaves full-screen mode alone, so its
 * setters only store the screens.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class MainCanvas extends Canvas implements CommandListener, CanvasController {

    private RhythmCanvas   gameView     = null;
    private SplashScreen   splashScreen = null;
    private MenuScreen     helpScreen   = null;

    MainCanvas() {
        setCommandListener(this);
    }
    public void setGameView(RhythmCanvas gameView) {
        this.gameView = gameView;
    }
    public void setSplashScreen(SplashScreen splashScreen) {
        this.splashScreen = splashScreen;
    }
    public void setHelpScreen(MenuScreen helpScreen) {
        this.helpScreen = helpScreen;
    }
    /**
     * Each command is added to this canvas and, when a help screen is set, mirrored onto it as
     * well.
     */
    public void addCommandToScreen(Command command) {
        addCommand( command );
        if (helpScreen != null)
            helpScreen.addCommand(command);
    }
    public void removeCommandFromScreen(Command command) {
        removeCommand( command );
        if (helpScreen != null)
            helpScreen.removeCommand(command);
    }
    /**
     * Losing visibility calls the game view's pausePlaying; the splash screen gets no notice
     * here.
     */
    public void hideNotify() {
        if (gameView != null) gameView.pausePlaying();
    }
    /**
     * The help screen takes keys first; the splash screen is reached only when both other screens
     * are null, and it then gets the raw key code.
     */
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
            if( gameView != null ) gameView.onKeyReleased(keyCode);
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
}
