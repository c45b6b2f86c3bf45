/*
 * Both canvases implement this, so screens can register themselves and their commands without
 * knowing which canvas they use.
 */
import javax.microedition.lcdui.Command;

interface CanvasController {
    void setGameView(RhythmCanvas gameView);
    void setSplashScreen(SplashScreen splashScreen);
    void setHelpScreen(MenuScreen helpScreen);
    void addCommandToScreen(Command command);
    void removeCommandFromScreen(Command command);
}
