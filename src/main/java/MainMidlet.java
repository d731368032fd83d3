import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {

    public static MainMidlet instance = null;

    public static Display display = null;

    public static GameScreen canvas = null;

    public boolean started = true;

    public MainMidlet() {
        instance = this;
        display = Display.getDisplay(this);
        canvas = new GameScreen(1, 0);
        display.setCurrent(canvas);
    }

    protected void startApp() throws MIDletStateChangeException {
        // startApp runs again on every resume after a pause, so this flag makes sure the game
        // thread starts only once.
        if (started) {
            started = false;
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        canvas.state = 2;
        canvas.serviceRepaints();
        canvas.worker.running = false;
        canvas.worker.shutdown();
        try {
            // Blocks for 2000 ms after the worker is told to stop, so the worker gets time to
            // finish before the MIDlet goes away.
            Thread.sleep(2000L);
        } catch (Exception e) {
        }
    }
}
