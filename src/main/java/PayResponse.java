import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class PayResponse {
    public static boolean enabled = GameConfig.payEnabled;
    public static byte payCount = -1;
    public static byte infoType = -1;
    public static String info = null;
    public static String payUrl = null;
    public static byte stepCount = -1;
    public static byte[] steps;
    public static String validateUrlBase = "http://wap.example/cm/gamevalid";
    public static int gameId = -99;
    public static int serverId = -99;
    public static String responseNote = "";
    public static String pendingMessage = "";

    /**
     * For example, 3, 1, 7 gives the base URL followed by ?gd=3&gs=1&gn=7.
     */
    public static String buildValidateUrl(int gameType, int action, int param) {
        String url = "" + validateUrlBase;
        url = url + "?gd=" + gameType;
        url = url + "&gs=" + action;
        url = url + "&gn=" + param;
        return url;
    }

    /**
     * Returns -1 for empty data, -99 if reading fails, and infoType otherwise. Fields read before
     * a failure keep their new values.
     */
    public static int parsePayResponse(byte[] data) {
        int code = -1;
        DataInputStream in = openStream(data);
        System.out.println("responsePay1 data.length:" + data.length);
        if (data.length == 0)
            return code;
        try {
            // The stream order is: byte payCount, byte infoType, UTF info, UTF payUrl, byte
            // stepCount, that many step bytes, then UTF responseNote.
            payCount = in.readByte();
            System.out.println("payCount=" + payCount);
            infoType = in.readByte();
            System.out.println("infoType=" + infoType);
            info = in.readUTF();
            System.out.println("info=" + info);
            payUrl = in.readUTF();
            System.out.println("payUrl=" + payUrl);
            stepCount = in.readByte();
            System.out.println("stepCount=" + stepCount);
            steps = new byte[stepCount];
            for (int i = 0; i < stepCount; i++) {
                steps[i] = in.readByte();
                System.out.println("steps[" + i + "]=" + steps[i]);
            }
            responseNote = in.readUTF();
        } catch (Exception e) {
            e.printStackTrace();
            return -99;
        }
        code = infoType;
        GameConfig.closeQuietly(in);
        return code;
    }

    public static String directoryOf(String url) {
        String dir = url;
        if (dir.indexOf("/") < 0)
            return "";
        while (dir.indexOf("/") >= 0) {
            dir = dir.substring(dir.indexOf("/") + 1);
        }
        return url.substring(0, url.length() - dir.length());
    }

    /**
     * index is 0-based. "None" means fewer than index+1 hrefs were found. The value found has
     * &amp; decoded.
     */
    public static String extractHref(String html, int index) {
        String next = stripHrefAttr(html);
        String token = " href=\"";
        String endToken = "\"";
        for (int i = 0; i < index; i++) {
            int pos = next.indexOf(token);
            if (pos < 0)
                return "None";
            next = next.substring(pos + token.length());
        }
        int pos = next.indexOf(token);
        if (pos < 0)
            return "None";
        next = next.substring(pos + token.length());
        int endPos = next.indexOf(endToken);
        return decodeAmp(next.substring(0, endPos));
    }

    // Removes whitespace around the '=' after each " href" so attributes read as href="...".
    private static String stripHrefAttr(String text) {
        String token = " href";
        String result = "";
        int pos = -1;
        while ((pos = text.indexOf(token)) >= 0) {
            result = result + text.substring(0, pos + token.length());
            text = text.substring(pos + token.length(), text.length()).trim();

            if (text.startsWith("=")) {
                result = result + "=";
                text = text.substring(1, text.length()).trim();
            }
        }
        return result + text;
    }

    private static String decodeAmp(String url) {
        return replaceAll(url, "&amp;", "&");
    }

    private static String replaceAll(String source, String pattern, String replacement) {
        if (source.indexOf(pattern) < 0)
            return source;
        int pos = -1;
        String result = "";
        // The loop is capped at 1000 passes.
        for (int guard = 0; guard < 1000; guard++) {
            pos = source.indexOf(pattern);
            if (pos < 0) {
                result = result + source;
                break;
            }
            result = result + source.substring(0, pos) + replacement;
            source = source.substring(pos + pattern.length());
        }
        return result;
    }

    // Inserts an explicit ":80" port after the host part of the URL.
    public static String withPort80(String url) {
        // Any ":80" anywhere leaves the URL as it is.
        if (url.indexOf(":80") >= 0)
            return url;
        int start = "http://".length();
        int pos = url.indexOf("/", start);
        if (pos < 0)
            return "";
        String host = url.substring(0, pos);
        String updated = host + ":80";
        return updated + url.substring(pos);
    }

    private static DataInputStream openStream(byte[] data) {
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            return new DataInputStream(bin);
        } catch (Exception e) {
            return null;
        }
    }
}
