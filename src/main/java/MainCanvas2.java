/*
 * Full-screen canvas that sends paint, key and command events to one of three screens, choosing
 * the help screen first, then the game view, then the splash screen. Key code -7 fires the stored
 * action command, and -6 fires the exit command or, if none is stored, the action command;
 * releases of these two keys are not passed on. Commands are held in two slots chosen by type, and
 * each add or remove is mirrored on the help screen when one is set.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

class MainCanvas2 extends FullCanvas implements CanvasController {
    private RhythmCanvas gameView = null;
    private SplashScreen splashScreen = null;
    private MenuScreen helpScreen = null;
    private Command actionCommand = null;
    private Command exitCommand = null;

    public void setGameView(RhythmCanvas view) {
        this.gameView = view;
    }

    public void setHelpScreen(MenuScreen screen) {
        this.helpScreen = screen;
    }

    public void setSplashScreen(SplashScreen screen) {
        this.splashScreen = screen;
    }

    public void addCommandToScreen(Command command) {
        // EXIT and BACK commands fill the exit slot; every other type fills the action slot. Each
        // new command replaces the earlier one in its slot.
        if (command.getCommandType() != Command.EXIT && command.getCommandType() != Command.BACK) {
            this.actionCommand = command;
        } else {
            this.exitCommand = command;
        }

        if (this.helpScreen != null) {
            this.helpScreen.addCommand(command);
        }

    }

    public void removeCommandFromScreen(Command command) {
        // The slot is cleared by the command's type, even if it holds a different command of that
        // type.
        if (command.getCommandType() != Command.EXIT && command.getCommandType() != Command.BACK) {
            this.actionCommand = null;
        } else {
            this.exitCommand = null;
        }

        if (this.helpScreen != null) {
            this.helpScreen.removeCommand(command);
        }

    }

    public void hideNotify() {
        // Losing the screen pauses the game; regaining it only marks the view for repainting.
        if (this.gameView != null) {
            this.gameView.pausePlaying();
        }

    }

    public void showNotify() {
        if (this.gameView != null) {
            this.gameView.markDirty();
        }

    }

    public void keyPressed(int keyCode) {
        if (keyCode == -7 && this.actionCommand != null) {
            if (this.helpScreen != null) {
                this.helpScreen.commandAction(this.actionCommand, this);
            } else if (this.gameView != null) {
                this.gameView.forwardCommand(this.actionCommand, this);
            } else {
                this.splashScreen.forwardCommand(this.actionCommand, this);
            }
        } else if (keyCode == -6) {
            if (this.exitCommand != null) {
                if (this.helpScreen != null) {
                    this.helpScreen.commandAction(this.exitCommand, this);
                } else if (this.gameView != null) {
                    this.gameView.forwardCommand(this.exitCommand, this);
                } else {
                    this.splashScreen.forwardCommand(this.exitCommand, this);
                }
            } else if (this.actionCommand != null) {
                if (this.helpScreen != null) {
                    this.helpScreen.commandAction(this.actionCommand, this);
                } else if (this.gameView != null) {
                    this.gameView.forwardCommand(this.actionCommand, this);
                } else {
                    this.splashScreen.forwardCommand(this.actionCommand, this);
                }
            }
        } else if (this.helpScreen != null) {
            this.helpScreen.keyPressed(keyCode);
        } else if (this.gameView != null) {
            this.gameView.onKeyPressed(keyCode);
        } else {
            this.splashScreen.handleKey(keyCode);
        }

    }

    public void keyReleased(int keyCode) {
        // Releases of the two command keys are dropped, matching how keyPressed consumes them.
        if (keyCode != -6 && keyCode != -7) {
            if (this.helpScreen != null) {
                this.helpScreen.keyReleased(keyCode);
            } else if (this.gameView != null) {
                this.gameView.onKeyReleased(keyCode);
            } else {
                this.splashScreen.onKeyReleased(keyCode);
            }

        }
    }

    public void paint(Graphics g) {
        if (this.helpScreen != null) {
            this.helpScreen.paint(g);
        } else if (this.gameView != null) {
            this.gameView.paint(g);
        } else {
            this.splashScreen.paintScreen(g);
        }

    }
}
