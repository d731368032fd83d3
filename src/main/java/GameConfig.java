import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Screen values, settings and small helpers shared by the game's classes.
 */
public class GameConfig {
    // Set by GameScreen from the canvas before any ListMenu is built.
    public static int screenWidth;
    public static int screenHeight;
    public static Font font;
    public static int lineHeight;
    // A ListMenu is baseMenuWidth + screenWidth / 4 wide.
    public static int baseMenuWidth;
    // Bubbles slide along screenHeight - barHeight.
    public static int barHeight;

    // The map pixel at the screen's top left.
    public static int viewX;
    public static int viewY;
    public static int sizeY;

    // Drawn on the screen's bottom line.
    public static String message = "";
    // Printed once by the screen, then cleared.
    public static String debugMessage = null;

    public static boolean payEnabled = true;
    public static String serverUrl = setting("game.server", "http://127.0.0.1:8080/game");
    // "host:port" of the operator's proxy; a request goes through it when game.proxy is set.
    public static boolean useProxy = System.getProperty("game.proxy") != null;
    public static String proxyHost = setting("game.proxy", "10.0.0.172:80");

    // Battle slot tiles: 0..7 on the left, 8..15 on the right; slot ^ 1 pairs front and back.
    public static final byte[] slotX = {3, 1, 3, 1, 3, 1, 3, 1, 7, 9, 7, 9, 7, 9, 7, 9};
    public static final byte[] slotY = {2, 2, 4, 4, 6, 6, 8, 8, 2, 2, 4, 4, 6, 6, 8, 8};

    private static Random rand = new Random();

    private static String setting(String name, String fallback) {
        String value = System.getProperty(name);
        return (value != null) ? value : fallback;
    }

    /**
     * 0 for n == 0, else a value between 0 and n, n excluded, with n's sign.
     */
    public static int random(int n) {
        if (n == 0)
            return 0;
        int value = rand.nextInt(Math.abs(n));
        return (n < 0) ? -value : value;
    }

    /**
     * A value from -n to n.
     */
    public static int randomOffset(int n) {
        int range = Math.abs(n);
        return random(2 * range + 1) - range;
    }

    public static void closeQuietly(InputStream in) {
        try {
            if (in != null)
                in.close();
        } catch (Exception e) {
        }
    }

    public static void closeQuietly(OutputStream out) {
        try {
            if (out != null)
                out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Puts a battle role back on its slot, facing the other side.
     */
    public static void placeRole(Role role) {
        role.offsetX = slotX[role.slot] << 4;
        role.offsetY = slotY[role.slot] << 4;
        role.frame = 0;
        role.facing = (role.slot < 8) ? EventCommand.DIR_RIGHT : EventCommand.DIR_LEFT;
    }

    /**
     * The pieces between separators; all of them when max < 0, else at most max.
     */
    public static String[] splitLines(String text, char sep, int max) {
        Vector parts = new Vector();
        int start = 0;
        while (max < 0 || parts.size() < max) {
            int end = text.indexOf(sep, start);
            if (end < 0) {
                parts.addElement(text.substring(start));
                break;
            }
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Lines no wider than width. A line may break at any character; '\n' starts a new line.
     */
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i - start + 1) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Bytes as URL-safe text, two lowercase hex digits a byte.
     */
    public static String encodeBytes(byte[] data) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            text.append(Integer.toHexString((data[i] >> 4) & 15));
            text.append(Integer.toHexString(data[i] & 15));
        }
        return text.toString();
    }
}
