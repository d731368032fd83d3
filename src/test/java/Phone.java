/*
 * Runs the game end to end for tests: MicroEmulator headless once per JVM, GameServer as a child
 * process whose printed request lines are collected, and a GameScreen stepped by calling tick. A
 * test calls serve, then login or play, then until with a condition; stop ends the game's fetcher
 * and the process. login first clears the static state kept by Role, EventCommand, ListMenu and
 * GameConfig, so one test's world does not leak into the next.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: MicroEmulator's device set up headless, the game-server stand-in from stubs/ on a
 * free loopback port, and a game screen whose loop the test drives one tick at a time.
 */
public class Phone {
    static boolean started = false;
    static Process server;
    // What the stand-in printed, a request a line.
    static List<String> requests = new Vector<String>();
    // The game of the running test; the next login or stop ends its worker.
    static GameScreen game;
    static int port;

    /**
     * Being synchronized and checking the started flag means the emulator is set up only once,
     * however many tests call this.
     */
    static synchronized void start() {
        if (started)
            return;
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system"});
        started = true;
    }

    // Starts the stand-in on folder and points the game at it.
    static void serve(String folder) throws Exception {
        start();
        requests.clear();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The java launcher runs the single source file directly. Port 0 makes GameServer pick a
        // free port and print it first, and error output is merged into the same stream.
        server = new ProcessBuilder(java, "stubs/GameServer.java", "0", folder).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String first = out.readLine();
        assertTrue(first, first.startsWith("listening on "));
        // 13 is the length of "listening on ", so the rest of the line is the port.
        port = Integer.parseInt(first.substring(13));
        GameConfig.serverUrl = "http://127.0.0.1:" + port + "/game";
        // Later lines are collected on a daemon thread, which does not keep the JVM from exiting.
        // They go into the synchronized Vector that printed reads from the test thread.
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null;)
                        requests.add(line);
                } catch (Exception e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    static void stop() {
        end(game);
        server.destroy();
        GameConfig.useProxy = false;
    }

    static boolean printed(String part) {
        for (String line : requests)
            if (line.contains(part))
                return true;
        return false;
    }

    // A new game as MainMidlet makes it, once the login reply is read.
    static GameScreen login() {
        end(game);
        Role.clearAll();
        EventCommand.clearAll();
        EventCommand.messageQueue.removeAllElements();
        EventCommand.pendingJumps.removeAllElements();
        EventCommand.logEntries.removeAllElements();
        Arrays.fill(EventCommand.variables, 0);
        EventCommand.eventList = null;
        Role.eventRunning = false;
        Role.player = null;
        ListMenu.instance = null;
        ListMenu.lastSelected = -1;
        GameConfig.message = "";
        game = new GameScreen(1, 0);
        // settle ticks until the login reply has been read.
        settle(game);
        return game;
    }

    // Logged in, with the intro dialog answered and its script run to the end.
    static GameScreen play() {
        GameScreen screen = login();
        until(screen, () -> ListMenu.instance != null);
        screen.keyPressed(Canvas.KEY_NUM5);
        until(screen, () -> !Role.eventRunning);
        return screen;
    }

    // Ticks until the worker has nothing left to fetch and its replies are read.
    static void settle(GameScreen screen) {
        until(screen, () -> !screen.worker.hasPending());
    }

    static void until(GameScreen screen, BooleanSupplier done) {
        // Runs at most 1000 ticks 10 ms apart, about ten seconds. The condition is then asserted
        // once more, so a timeout fails the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            screen.tick();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        assertTrue("the game did not get there", done.getAsBoolean());
    }

    static void press(GameScreen screen, int gameAction) {
        // Game actions such as Canvas.RIGHT are turned into the device's key code first, because
        // keyPressed takes key codes.
        screen.keyPressed(screen.getKeyCode(gameAction));
    }

    static void end(GameScreen screen) {
        if (screen == null)
            return;
        screen.worker.running = false;
        screen.worker.shutdown();
    }
}
