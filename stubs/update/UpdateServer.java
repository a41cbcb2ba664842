/*
 * Stand-in for the update site that Update.URL_JSON names, which can't be had here: a static file
 * server on loopback that serves the files of one folder (version.json among them).
 * Run: java stubs/update/UpdateServer.java [folder] [port]   (defaults: stubs/update 8765)
 * Point the app at it with the "upd_src" setting: http://127.0.0.1:PORT/version.json
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs/update");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", ex -> {
            File f = new File(dir, new File(ex.getRequestURI().getPath()).getName());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            ex.getResponseHeaders().set("Content-Type", f.getName().endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream");
            ex.sendResponseHeaders(f.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        s.start();
        System.out.println("serving " + dir + " on http://127.0.0.1:" + port + "/");
    }
}
