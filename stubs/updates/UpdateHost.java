/*
 * Stand-in for the app's update host (UpdCheckReceiver.CONFIG_URL), which can't be reached here.
 * An HTTP server on 127.0.0.1 that serves the files of the folder it is given, 404 for anything
 * else. It also answers when asked as an HTTP proxy (the request line then holds the full URL), so
 * the JVM settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT send the app's request here.
 * Alone: java stubs/updates/UpdateHost.java PORT FOLDER; tests start it in-process on port 0.
 */
package updates;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateHost {
    public static HttpServer start(int port, final File dir) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", ex -> {
            // Only a file directly in the folder is served, whatever host the URL names.
            File f = new File(dir, new File(ex.getRequestURI().getPath()).getName());
            boolean found = f.isFile();
            byte[] b = found ? Files.readAllBytes(f.toPath()) : "not found".getBytes("UTF-8");
            ex.sendResponseHeaders(found ? 200 : 404, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        s.start();
        return s;
    }

    public static void main(String[] a) throws IOException {
        HttpServer s = start(Integer.parseInt(a[0]), new File(a[1]));
        System.out.println("update host on 127.0.0.1:" + s.getAddress().getPort() + " serving " + a[1]);
    }
}
