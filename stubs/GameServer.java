/*
 * Plain stand-in for the game server and the billing service; it computes nothing of the game.
 * Run: java stubs/GameServer.java PORT FOLDER (loopback only; PORT 0 picks a free port).
 * A request with a=NAME (and id=N) is answered with FOLDER/NAME-N.hex, else FOLDER/NAME.hex:
 * hex digits, with white space and # comments left out. /cm/gamevalid is answered with
 * FOLDER/gamevalid.hex; any other path with the file of that name under FOLDER, as it is; else 404.
 * Every request line, and its X-Online-Host and Referer headers, is printed.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class GameServer {
    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]).getCanonicalFile();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    static void answer(HttpExchange exchange, File folder) throws java.io.IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " X-Online-Host: " + exchange.getRequestHeaders().getFirst("X-Online-Host")
                + " Referer: " + exchange.getRequestHeaders().getFirst("Referer"));
        String name = null;
        String id = null;
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("a="))
                name = pair.substring(2);
            else if (pair.startsWith("id="))
                id = pair.substring(3);
        }
        byte[] body = null;
        if (name != null) {
            body = hex(new File(folder, id != null ? name + "-" + id + ".hex" : name + ".hex"));
        } else if (path.equals("/cm/gamevalid")) {
            body = hex(new File(folder, "gamevalid.hex"));
        } else {
            File file = new File(folder, path).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(folder.getPath() + File.separator))
                body = Files.readAllBytes(file.toPath());
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    // The bytes of a .hex file, or null when there is no such file.
    static byte[] hex(File file) throws java.io.IOException {
        if (!file.isFile())
            return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringBuilder digits = new StringBuilder();
        for (String line : Files.readAllLines(file.toPath())) {
            int comment = line.indexOf('#');
            digits.append((comment >= 0 ? line.substring(0, comment) : line).replaceAll("\\s", ""));
        }
        for (int i = 0; i + 1 < digits.length(); i += 2)
            bytes.write(Integer.parseInt(digits.substring(i, i + 2), 16));
        return bytes.toByteArray();
    }
}
