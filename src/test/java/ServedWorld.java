/*
 * Starts GameServer on stubs/world once before a subclass's tests and stops it after them.
 */
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Test base: the stand-in serves the shipped world to every test of the class.
 */
public abstract class ServedWorld {
    @BeforeClass
    public static void serve() throws Exception {
        Phone.serve("stubs/world");
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }
}
