/*
 * Stand-in for the app's update host (UpdCheckReceiver.CONFIG_URL), which can't be reached here.
 * An HTTPS proxy on 127.0.0.1 that answers each CONNECT itself: over TLS, with a self-signed
 * certificate for updates.example, it serves the file of the folder that the URL's path names, 404
 * for anything else. The JVM settings -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT send the
 * app's request here, and -Djavax.net.ssl.trustStore=KEYSTORE -Djavax.net.ssl.trustStorePassword=updates
 * make it trust the certificate, which the JDK's keytool makes when the keystore file is missing.
 * Alone: java stubs/updates/UpdateHost.java PORT FOLDER KEYSTORE; tests start it in-process on port 0.
 */
package updates;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class UpdateHost {
    public static final String PASSWORD = "updates";

    public static ServerSocket start(int port, final File dir, File keystore) throws Exception {
        if (!keystore.isFile() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keyalg", "RSA",
                "-dname", "CN=updates.example", "-ext", "san=dns:updates.example", "-validity", "3650")
                .inheritIO().start().waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!ss.isClosed()) {
                try (Socket s = ss.accept()) {
                    head(s.getInputStream());
                    s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
                    SSLSocket t = (SSLSocket) tls.getSocketFactory().createSocket(s, null, s.getPort(), false);
                    t.setUseClientMode(false);
                    // Only a file directly in the folder is served: "GET /mobile.json?t=... HTTP/1.1".
                    File f = new File(dir, new File(head(t.getInputStream()).split(" ")[1].split("\\?")[0]).getName());
                    boolean found = f.isFile();
                    byte[] b = found ? Files.readAllBytes(f.toPath()) : "not found".getBytes("UTF-8");
                    OutputStream o = t.getOutputStream();
                    o.write(("HTTP/1.1 " + (found ? "200 OK" : "404 Not Found") + "\r\nContent-Length: " + b.length
                        + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                    o.write(b);
                    t.close();
                } catch (Exception e) {
                    if (!ss.isClosed()) e.printStackTrace();
                }
            }
        }).start();
        return ss;
    }

    /** Reads a request's head up to its blank line, byte by byte so none of what follows is taken; gives its first line. */
    private static String head(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; b.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0; ) b.append((char) c);
        return b.toString().split("\r\n")[0];
    }

    public static void main(String[] a) throws Exception {
        ServerSocket s = start(Integer.parseInt(a[0]), new File(a[1]), new File(a[2]));
        System.out.println("update host on 127.0.0.1:" + s.getLocalPort() + " serving " + a[1]);
    }
}
