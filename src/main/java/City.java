/*
 * The MIDlet constructor does all startup: it shows the splash through a forced synchronous
 * repaint, loads saved settings, initializes the level, sets mute, calls playTrack(-1) and starts
 * the GameScreen on its own thread. The lifecycle callbacks only pause the screen, or save
 * settings and exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class City extends MIDlet
{
    private GameScreen gameScreen = new GameScreen(this);
    private Display    display;
    private Thread     gameThread;
    long               startTime;

    public City() {
        Display.getDisplay(this).setCurrent(gameScreen);
        gameScreen.showSplash = true;
        gameScreen.repaint();
        // serviceRepaints blocks until paint has run, so the splash is on screen before the slower
        // loading below.
        gameScreen.serviceRepaints();
        // Passing false loads the stored settings, or creates defaults, instead of writing them.
        GameData.saveSaveData(false);
        gameScreen.initializeLevel();
        display = Display.getDisplay(this);
        Display.getDisplay(this).setCurrent(gameScreen);
        GameData.isMuted = true;
        gameScreen.playTrack(-1);
        gameThread = new Thread(gameScreen);
        gameThread.start();
        gameScreen.showSplash = false;
    }


    public void startApp() throws MIDletStateChangeException {
    }


    void applyDifficulty() {
        // Level 1 maps to difficulty 0.
        GameData.difficulty = (byte)(gameScreen.currentLevel - 1);
        GameScreen.speedLimit = 100;
    }


    public void pauseApp() {
        gameScreen.isPaused = true;
    }


    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(null);
        GameData.saveSaveData(true);
        notifyDestroyed();
    }


    void quit() {
        try {
            destroyApp(true);
        }
        catch (MIDletStateChangeException e) {
        }
    }
}
