package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the game's server (not rebuilt): serves the files of a folder over HTTP on
 * 127.0.0.1, such as catalog.json (the templatedPuzzles.json shape, image URLs relative to it) and
 * images/. A missing file answers 404. The app finds it through the setting gameServerUrl.
 */
public class GameServer {
    private final HttpServer server;

    public GameServer(int port, final File folder) throws java.io.IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(folder.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * The catalog's URL.
     */
    public String getCatalogUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/catalog.json";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Runs the server on a port (default 8765) for the folder (default stubs/gameserver).
     */
    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765, new File(args.length > 1 ? args[1] : "stubs/gameserver"));
        System.out.println("Game server stand-in at " + server.getCatalogUrl());
    }
}
