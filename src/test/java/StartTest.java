/*
 * Tests the start of play against the shipped world: what login builds from the server's reply,
 * walking with the party following, and how MainMidlet starts and ends its threads. running finds
 * threads by scanning every live thread's stack for a class-and-method name.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest extends ServedWorld {
    @Test
    public void loginLoadsTheWorld() {
        GameScreen screen = Phone.login();
        // The fetcher's &x=/ suffix shows in the logged request.
        assertTrue(Phone.printed("GET /game?a=login&x=/"));
        assertEquals(0, screen.state);
        Role player = Role.player;
        assertEquals(1001, Role.playerId);
        assertSame(player, Role.findRoleById(1001));
        assertSame(player, MapView.cameraTarget);
        assertEquals(12, ItemRecord.registry.size());
        assertEquals(5, Role.globalFlags);
        // The party: the player leads, 1002 follows.
        Role member = Role.findRoleById(1002);
        assertSame(player, player.parent);
        assertSame(player, member.parent);
        assertSame(member, player.nextSibling());
        // The arrived group stands on its tile, linked.
        Role trader = Role.findRoleById(1020);
        Role helper = Role.findRoleById(1021);
        assertEquals(9, helper.tileX);
        // Offsets are tile positions times 16, so row 7 gives 112.
        assertEquals(7 << 4, helper.offsetY);
        assertSame(trader, helper.parent);
        // The intro script waits to run.
        assertTrue(Role.eventRunning);
        assertEquals(2, EventCommand.eventList.length);
    }

    @Test
    public void introAndWalkWithThePartyFollowing() {
        GameScreen screen = Phone.play();
        Role player = Role.player;
        Role member = Role.findRoleById(1002);
        assertNull(ListMenu.instance);
        assertEquals(6, player.tileX);
        Phone.press(screen, Canvas.RIGHT);
        Phone.until(screen, () -> EventCommand.process() == 0);
        // The member trails the player by two columns: 7 and 5 here, then 8 and 6 after the next
        // step.
        assertEquals(7, player.tileX);
        assertEquals(5, member.tileX);
        Phone.press(screen, Canvas.RIGHT);
        Phone.until(screen, () -> player.tileX == 8 && member.tileX == 6);
        assertEquals(6, member.tileY);
        assertEquals(2, EventCommand.completedQueue.size());
    }

    @Test
    public void startAppTwiceStartsOneGameAndDestroyEndsIt() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MainMidlet midlet = new MainMidlet();
        midlet.startApp();
        // The second startApp must not start another game thread or fetcher thread.
        midlet.startApp();
        Thread.sleep(300);
        List<Thread> games = running("GameScreen.run");
        List<Thread> workers = running("HttpFetcher.run");
        // Fetcher threads alive before startApp are removed, so only the one this MainMidlet
        // started is counted.
        workers.removeAll(before);
        assertEquals(1, games.size());
        assertEquals(1, workers.size());
        // destroyApp has to end both threads by the time it returns, because isAlive is checked
        // with no wait.
        midlet.destroyApp(true);
        assertFalse(games.get(0).isAlive());
        assertFalse(workers.get(0).isAlive());
    }

    // The threads that are inside the named method.
    static List<Thread> running(String method) {
        List<Thread> threads = new ArrayList<Thread>();
        // A thread is added once for each frame that matches, so recursion in the method would
        // list it twice.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : thread.getValue())
                if ((frame.getClassName() + "." + frame.getMethodName()).equals(method))
                    threads.add(thread.getKey());
        return threads;
    }
}
