// Stand-in for the servers the app can't reach here: the portal (Portal.java, from portal.txt) and the video
// sites (Sites.java). A JDK-only proxy on 127.0.0.1 that the app reaches through the JVM's proxy and trust-store
// settings: absolute-form http requests, and CONNECT tunnels answered over TLS with the key of target/stub.p12.
// It also serves the small HLS and mp4 files under /media/ on every host.
// Usage: java -cp target/stubs Stub --keystore target/stub.p12   (makes the store with keytool when missing)
//        java -cp target/stubs Stub PORT [store]                  (serves until killed)
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

public class Stub {
    static final String PASS = "stubpass";
    static SSLContext tls;

    static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply text(String type, String body) {
            return new Reply(200, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply notFound() {
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args[0].equals("--keystore")) {
            keystore(args[1]);
            return;
        }
        String store = args.length > 1 ? args[1] : "target/stub.p12";
        keystore(store);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("stub listening on 127.0.0.1:" + args[0]);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> connection(s)).start();
        }
    }

    // The certificate names every host served over https: the portal's and the sites'.
    static void keystore(String store) throws Exception {
        if (new File(store).exists()) return;
        new File(store).getAbsoluteFile().getParentFile().mkdirs();
        StringBuilder san = new StringBuilder("SAN=dns:localhost");
        for (String h : Portal.HOSTS) san.append(",dns:").append(h);
        for (String h : Sites.HOSTS) san.append(",dns:").append(h);
        Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-validity", "3650",
                "-dname", "CN=stub", "-ext", san.toString(), "-storetype", "PKCS12", "-keystore", store,
                "-storepass", PASS, "-keypass", PASS).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
    }

    static void connection(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String host = null;
            while (true) {
                String line = line(in);
                if (line == null || line.isEmpty()) return;
                Map<String, String> headers = new HashMap<>();
                for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                    int c = h.indexOf(':');
                    if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
                }
                String[] req = line.split(" ");
                if (req[0].equals("CONNECT")) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    host = req[1].replaceAll(":\\d+$", "");
                    SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host, s.getPort(), true);
                    ssl.setUseClientMode(false);
                    in = new BufferedInputStream(ssl.getInputStream());
                    out = ssl.getOutputStream();
                    continue;
                }
                String target = req[1];
                if (target.startsWith("http://") || target.startsWith("https://")) {
                    int start = target.indexOf("//") + 2, slash = target.indexOf('/', start);
                    host = target.substring(start, slash < 0 ? target.length() : slash).replaceAll(":\\d+$", "");
                    target = slash < 0 ? "/" : target.substring(slash);
                } else if (headers.containsKey("host")) {
                    host = headers.get("host").replaceAll(":\\d+$", "");
                }
                byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
                for (int n = 0; n < body.length; ) n += Math.max(0, in.read(body, n, body.length - n));
                Reply r = dispatch(req[0], host, target, headers, new String(body, StandardCharsets.UTF_8));
                boolean close = "close".equalsIgnoreCase(headers.get("connection")) || line.endsWith("HTTP/1.0");
                String head = "HTTP/1.1 " + r.code + (r.code == 200 ? " OK" : r.code == 404 ? " Not Found" : " Status")
                        + "\r\nContent-Type: " + r.type + "\r\nContent-Length: " + r.body.length
                        + "\r\nConnection: " + (close ? "close" : "keep-alive") + "\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.US_ASCII));
                if (!req[0].equals("HEAD")) out.write(r.body);
                out.flush();
                if (close) return;
            }
        } catch (Exception e) {
            if (!(e instanceof SocketException || e instanceof EOFException || e instanceof SSLException))
                e.printStackTrace();
        }
    }

    static Reply dispatch(String method, String host, String path, Map<String, String> headers, String body) {
        Reply r;
        try {
            r = Portal.serve(method, host, path, headers, body);
            if (r == null) r = Sites.serve(method, host, path, headers, body);
            if (r == null) r = media(host, path);
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (r == null) r = Reply.notFound();
        System.out.println(method + " " + host + path + " -> " + r.code);
        return r;
    }

    // One header line, read byte by byte so nothing past the headers is consumed before a TLS wrap.
    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) return b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    // The stream files: an HLS master with two variants, their media playlists and segments, and mp4 files.
    static Reply media(String host, String path) {
        String p = path.replaceAll("\\?.*", "");
        if (!p.startsWith("/media/")) return null;
        String hls = "application/vnd.apple.mpegurl";
        if (p.matches("/media/[^/]+/master\\.m3u8"))
            return Reply.text(hls, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n360/index.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720\n720/index.m3u8\n");
        if (p.matches("/media/[^/]+/\\d+/index\\.m3u8"))
            return Reply.text(hls, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    + "#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\nseg1.ts\n#EXT-X-ENDLIST\n");
        if (p.matches("/media/[^/]+/\\d+/seg\\d+\\.ts")) {
            byte[] ts = new byte[188 * 4];
            Arrays.fill(ts, (byte) 0xFF);
            for (int i = 0; i < ts.length; i += 188) { // null packets (PID 0x1FFF)
                ts[i] = 0x47;
                ts[i + 1] = 0x1F;
                ts[i + 3] = 0x10;
            }
            return new Reply(200, "video/mp2t", ts);
        }
        if (p.matches("/media/[^/]+/\\d+\\.mp4"))
            return new Reply(200, "video/mp4", new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
        return null;
    }
}
