/*
 * Checks the billing flow: the pay-check request, the answer the game parses with PayResponse, and
 * the chain of pay pages it then fetches with referers. The game runs with GameServer set as its
 * proxy, so requests for any host reach that process and show up in what it printed. PayResponse's
 * parser and URL helpers are also called directly.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PayTest {
    @After
    public void stop() {
        Phone.stop();
    }

    // The game in play with the stand-in as the operator's proxy, so that the billing service's
    // own hosts reach it too.
    static GameScreen playThroughProxy(String folder) throws Exception {
        Phone.serve(folder);
        GameConfig.useProxy = true;
        GameConfig.proxyHost = "127.0.0.1:" + Phone.port;
        return Phone.play();
    }

    @Test
    public void unpaidAnswerShowsItsInfoAndConfirmWalksThePayPages() throws Exception {
        GameScreen screen = playThroughProxy("stubs/world");
        screen.keyPressed(Canvas.KEY_NUM0);
        Phone.until(screen, () -> ListMenu.instance != null);
        // The check goes to the billing host, named in X-Online-Host, with -99 in gd and gs.
        assertTrue(Phone.printed("GET /cm/gamevalid?gd=-99&gs=-99&gn=1 X-Online-Host: wap.example Referer: null"));
        assertEquals(PayResponse.info, ListMenu.instance.textPages[0][0]);
        screen.keyPressed(Canvas.KEY_NUM5);
        // Confirming walks the pay pages in order, and each request carries the previous page's
        // URL as its Referer; payStep -1 marks the end.
        Phone.until(screen, () -> screen.payStep == -1);
        assertTrue(Phone.printed("GET /pay1.wml X-Online-Host: 127.0.0.1:8080 Referer: null"));
        assertTrue(Phone.printed("GET /pay2.wml?gd=1&gs=2 X-Online-Host: 127.0.0.1:8080 Referer: http://127.0.0.1:8080/pay1.wml"));
        assertTrue(Phone.printed("GET /paid.wml?ok=1&n=2 X-Online-Host: 127.0.0.1:8080 Referer: http://127.0.0.1:8080/pay2.wml?gd=1&gs=2"));
        assertEquals(PayResponse.responseNote, GameConfig.message);
        assertNull(ListMenu.instance);
    }

    @Test
    public void failedThenPaidAnswerShowsItsInfoAndFetchesNoPage() throws Exception {
        Path folder = Files.createTempDirectory("paid");
        Files.copy(Paths.get("stubs/world/login.hex"), folder.resolve("login.hex"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout, as payResponseAndPageRules reads it, is a payCount byte, a status byte,
        // info, payUrl, a step count with that many step bytes, then responseNote; the status is 0
        // here.
        out.writeByte(1);
        out.writeByte(0);
        out.writeUTF("paid up");
        out.writeUTF("http://127.0.0.1:8080/pay1.wml");
        out.writeByte(0);
        out.writeUTF("");
        GameScreen screen = playThroughProxy(folder.toString());
        // No answer yet: the 404 fails to parse, which ends the flow with a message.
        screen.keyPressed(Canvas.KEY_NUM0);
        // The temp folder has no gamevalid.hex yet, so the server answers 404 and parsing gives
        // -99.
        Phone.until(screen, () -> screen.payStep == -1 && "pay: -99".equals(GameConfig.message));
        // encodeBytes turns the answer into the hex text that GameServer decodes.
        Files.write(folder.resolve("gamevalid.hex"), GameConfig.encodeBytes(bytes.toByteArray()).getBytes());
        screen.keyPressed(Canvas.KEY_NUM0);
        Phone.until(screen, () -> "paid up".equals(GameConfig.message));
        // Settling first ensures no page request is still queued when the log is searched for
        // .wml.
        Phone.settle(screen);
        assertNull(ListMenu.instance);
        assertEquals(-1, screen.payStep);
        assertFalse(Phone.printed(".wml"));
    }

    @Test
    public void payResponseAndPageRules() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(3);
        out.writeByte(2);
        out.writeUTF("info");
        out.writeUTF("http://pay/1");
        out.writeByte(2);
        out.write(new byte[] {4, 5});
        out.writeUTF("note");
        byte[] full = bytes.toByteArray();
        // The return value is the second byte, 2 here.
        assertEquals(2, PayResponse.parsePayResponse(full));
        assertEquals(3, PayResponse.payCount);
        assertEquals("http://pay/1", PayResponse.payUrl);
        assertEquals(5, PayResponse.steps[1]);
        assertEquals("note", PayResponse.responseNote);
        assertEquals(-1, PayResponse.parsePayResponse(new byte[0]));
        // Cut inside payUrl: the fields before it are read anew, the rest keep their values.
        full[0] = 7;
        full[4] = 'I';
        // The 12 bytes are 1 + 1 for the two leading bytes, 2 + 4 for info, and 2 + 2 for payUrl's
        // length and its first two characters, so the cut falls inside payUrl. The changed bytes
        // give payCount 7 and info Info.
        assertEquals(-99, PayResponse.parsePayResponse(Arrays.copyOf(full, 12)));
        assertEquals(7, PayResponse.payCount);
        assertEquals("Info", PayResponse.info);
        assertEquals("http://pay/1", PayResponse.payUrl);

        // The second link has spaces around = and an &amp;, which extractHref gives back as &.
        String page = "<a href=\"one\">1</a> <a  href  =  \"two?a=1&amp;b=2\">2</a>";
        assertEquals("one", PayResponse.extractHref(page, 0));
        assertEquals("two?a=1&b=2", PayResponse.extractHref(page, 1));
        // Asking for an index past the last link gives the text None.
        assertEquals("None", PayResponse.extractHref(page, 2));
        assertEquals("http://h/a/", PayResponse.directoryOf("http://h/a/b.wml?x=1"));
        assertEquals("", PayResponse.directoryOf("b.wml"));
        // withPort80 inserts :80 when the host has no port and leaves an explicit port alone. It
        // gives an empty string when the URL has no path after the host.
        assertEquals("http://h:80/a", PayResponse.withPort80("http://h/a"));
        assertEquals("http://h:8080/a", PayResponse.withPort80("http://h:8080/a"));
        assertEquals("", PayResponse.withPort80("http://h"));
    }
}
