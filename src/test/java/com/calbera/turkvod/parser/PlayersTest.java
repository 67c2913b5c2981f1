package com.calbera.turkvod.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calbera.turkvod.StlkrPlay;
import com.calbera.turkvod.StubServer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each player activity started with the "url" its caller gives, against the video sites' stand-in (stubs/Sites.java):
 * its "Kalite Seçimi:" entries and the stream a pick plays, or the stream it plays at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    @Before
    public void stub() {
        StubServer.ensure();
    }

    @Test
    public void atv() {
        assertEquals("https://atvlive.tmgrup.com.tr/media/at1/720/index.m3u8",
                pick(Atv.class, "https://i.tmgrup.com.tr/videoportal/atv/at1", 1, "360", "720"));
    }

    @Test
    public void dailymotion() {
        assertEquals("https://www.dailymotion.com/media/dm1/720/index.m3u8",
                pick(Dailymotion.class, "https://www.dailymotion.com/embed/video/dm1", 1, "360", "720"));
    }

    @Test
    public void fembed() {
        assertEquals("https://www.fembed.com/media/fe1/720.mp4", pick(Fembed.class, "https://www.fembed.com/api/source/fe1", 1, "360p", "720p"));
    }

    @Test
    public void fileru() {
        assertEquals("https://contentx.me/media/fr2/720/index.m3u8",
                pick(Fileru.class, "dizillalink::https://contentx.me/iframe.php?v=fr2::https://contentx.me/", 1, "360", "720"));
    }

    @Test
    public void genel() {
        assertEquals("https://www.canlitv.example/media/gn1/720/index.m3u8",
                pick(Genel.class, "https://www.canlitv.example/izletv/gn1", 1, "360", "720"));
    }

    @Test
    public void jsunpack() {
        assertEquals("http://mixdrop.co/media/mx1/720.mp4", direct(Jsunpack.class, "https://mixdrop.co/e/mx1"));
    }

    @Test
    public void kanald() {
        assertEquals("https://kanald.mncdn.com/media/kd1/720/index.m3u8",
                pick(Kanald.class, "https://kanald.mncdn.com/media/kd1/master.m3u8", 1, "360", "720"));
    }

    @Test
    public void lenembed() {
        assertEquals("https://lenembed.com/media/ln1/720.mp4", pick(Lenembed.class, "https://lenembed.com/embed/ln1", 1, "360p", "720p"));
    }

    @Test
    public void m3u8() {
        assertEquals("https://dbx.molystream.org/media/ml1/720/index.m3u8",
                pick(M3u8.class, "https://dbx.molystream.org/ml1/sheila", 1, "360", "720"));
    }

    @Test
    public void okru() {
        assertTrue(pick(Okru.class, "https://ok.ru/videoembed/ok1", 1, "low", "hd").startsWith("https://ok.ru/media/ok1/720.mp4?type=2&sig="));
    }

    @Test
    public void playAtom() {
        assertEquals("https://www.fullhdfilmizlesene.com/media/fh1/720.mp4",
                pick(PlayAtom.class, "//www.fullhdfilmizlesene.com/player/atom.php?v=fh1", 1, "360p", "720p"));
    }

    @Test
    public void rapidrame() {
        assertEquals("https://www.rapidrame.com/media/rr1/master.m3u8", direct(Rapidrame.class, "https://www.rapidrame.com/embed/rr1"));
    }

    @Test
    public void startv() {
        assertEquals("https://www.startv.com.tr/media/sv1/720/index.m3u8",
                pick(Startv.class, "https://www.startv.com.tr/canli-yayin/sv1", 1, "360", "720"));
    }

    @Test
    public void streamtape() {
        String played = direct(Streamtape.class, "https://streamtape.com/e/tp1::change=xcd::patern=innerHTML = '//([^\"']+)'. ('([^\"']+)')::");
        assertTrue(played, played.matches("https://streamtape\\.com/get_video\\?id=tp1&expires=\\d+&ip=stub&token=\\w+&stream=1"));
    }

    @Test
    public void vidMoly() {
        assertEquals("https://vidmoly.to/media/vm1/720.mp4", pick(VidMoly.class, "https://vidmoly.to/embed-vm1.html", 1, "360P", "720P"));
    }

    @Test
    public void videobin() {
        assertEquals("https://videobin.co/media/vb2/720/index.m3u8", pick(Videobin.class, "https://videobin.co/embed-vb2.html", 1, "360p", "720p"));
    }

    @Test
    public void vkcom() {
        assertEquals("http://parser-service.example/media/vk1234_5678/720.mp4", pick(Vkcom.class, "https://vk.com/video-1234_5678", 1, "360p", "720p"));
    }

    @Test
    public void withreflink() {
        assertEquals("https://player.hdfcdn.example/media/wr1/720.mp4",
                pick(Withreflink.class, "https://player.hdfcdn.example/play.php?vid=wr1withreflinkhttps://player.hdfcdn.example/", 1, "360p", "720p"));
    }

    @Test
    public void youtube() {
        assertEquals("https://www.youtube.com/media/yt1/720.mp4?source=youtube&height=720",
                pick(Youtube.class, "https://www.youtube.com/watch?v=yt1", 1, "360p", "720p"));
    }

    @Test
    public void stlkrPlay() {
        assertEquals("http://streamhost.example/media/haber1/master.m3u8", direct(StlkrPlay.class, "http://vod-portal.example/10/stalker.php?tur=s&ch=haber1"));
    }

    // Page shapes the stand-in lacks, from an https host on localhost (the stand-in's key names it): Videobin's mp4
    // sources on a page whose address has no ".mp4"; VidMoly's sources with a space after "file:", "," and "label:";
    // Fileru's HLS master whose host serves a variant only with the Referer it checks.
    @Test
    public void playerPageShapes() throws Exception {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream("target/stub.p12")) {
            ks.load(in, "stubpass".toCharArray());
        }
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "stubpass".toCharArray());
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        com.sun.net.httpserver.HttpsServer server = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls));
        String h = "https://localhost:" + server.getAddress().getPort() + "/";
        String mp4 = "{file: \"" + h + "360.mp4\", label: \"360p\"}, {file: \"" + h + "720.mp4\", label: \"720p\"}";
        java.util.Map<String, String> pages = java.util.Map.of(
                "/embed-vb.html", "<script>jwplayer(\"player\").setup({sources: [" + mp4 + "]});</script>",
                "/embed-vm.html", "<script>jwplayer(\"vplayer\").setup({sources: [" + mp4 + ", {file: \"" + h + "master.m3u8\"}]});</script>",
                "/iframe.php", "<script>$.getJSON('source.php?v=fr', function (d) { jwplayer(\"player\").setup(d); });</script>",
                "/source.php", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n" + h + "360/index.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720\n" + h + "720/index.m3u8\n",
                "/720/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg0.ts\n#EXT-X-ENDLIST\n");
        java.util.concurrent.atomic.AtomicReference<String> referer = new java.util.concurrent.atomic.AtomicReference<>();
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath(), ref = x.getRequestHeaders().getFirst("Referer");
            if (p.equals("/720/index.m3u8")) {
                referer.set(String.valueOf(ref));
            }
            byte[] b = pages.getOrDefault(p, "").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(p.startsWith("/720/") && !"https://contentx.me/".equals(ref) ? 403 : 200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        try {
            assertEquals(h + "720.mp4", pick(Videobin.class, h + "embed-vb.html", 1, "360p", "720p"));
            assertEquals(h + "master.m3u8", pick(VidMoly.class, h + "embed-vm.html", 2, "360P", "720P", "m3u8"));
            assertEquals(h + "720/index.m3u8", pick(Fileru.class, "dizillalink::" + h + "iframe.php?v=fr::https://contentx.me/", 1, "360", "720"));
            assertEquals("https://contentx.me/", await(referer::get));
        } finally {
            server.stop(0);
        }
    }

    // M3u8's playlists: a "#Referer=" suffix is cut before the variants are resolved; a master without RESOLUTION is
    // labelled by BANDWIDTH; a media playlist plays at once.
    @Test
    public void m3u8Playlists() throws Exception {
        String m = "https://www.canlitv.example/media/gn1/";
        assertEquals(m + "360/index.m3u8", pick(M3u8.class, m + "master.m3u8#Referer=https://www.canlitv.example/", 0, "360", "720"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] b = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlo.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2400000\nhi.m3u8\n".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        try {
            String bw = "http://127.0.0.1:" + server.getAddress().getPort() + "/bw/";
            assertEquals(bw + "hi.m3u8", pick(M3u8.class, bw + "master.m3u8", 1, "800000", "2400000"));
        } finally {
            server.stop(0);
        }
        assertEquals(m + "360/index.m3u8", direct(M3u8.class, m + "360/index.m3u8"));
    }

    // Variants: Kanald and M3u8 keep absolute ones, Rapidrame and Withreflink resolve relative ones against the
    // playlist. A player built again (M3u8's media playlist, Withreflink's master.txt route) releases the one before;
    // Withreflink left before its page arrives builds none.
    @Test
    public void variantsAndPlayersReleased() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath(), b = "http://127.0.0.1:" + x.getLocalAddress().getPort() + "/";
            String v = p.startsWith("/abs") ? b + "cdn/" : "", inf = "#EXT-X-STREAM-INF:BANDWIDTH=";
            byte[] r = (p.endsWith("page") ? "master.txt player_base_url = \"" + b + "player\" {\"videoUrl\":\"/hls/v.m3u8\",\"videoServer\":\"1\","
                    : p.endsWith("x") ? "file:\"" + b + "cdn/v.m3u8\""
                    : p.startsWith("/slow") ? "#EXTM3U\n#EXTINF:10,\nseg.ts\n"
                    : p.startsWith("/hls") ? "#EXTM3U\n" + inf + "800000\n360.m3u8\n" + inf + "2400000\n720.m3u8\n"
                    : "#EXTM3U\n" + inf + "800000,RESOLUTION=640x360\n" + v + "360.m3u8\n" + inf + "2400000,RESOLUTION=1280x720\n" + v + "720.m3u8\n")
                    .getBytes(StandardCharsets.UTF_8);
            if (p.startsWith("/slow")) {
                java.util.concurrent.locks.LockSupport.parkNanos(1500000000L); // answers after setup() (and destroy())
            }
            x.sendResponseHeaders(200, r.length);
            x.getResponseBody().write(r);
            x.close();
        });
        server.start();
        try {
            String b = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Activity w = start(Withreflink.class, "hdfcdn::" + b + "slowpage::ref::http://r/");
            SimpleExoPlayer first = ReflectionHelpers.getField(w, "simpleExoPlayer");
            ((AlertDialog) await(() -> ShadowDialog.getLatestDialog())).getListView().performItemClick(null, 1, 1);
            assertEquals(b + "hls/720.m3u8", played(w));
            assertTrue(ReflectionHelpers.getField(first, "playerReleased"));
            Intent left = new Intent(RuntimeEnvironment.getApplication(), Withreflink.class).putExtra("url", b + "slowxwithreflinkhttp://r/");
            Activity gone = Robolectric.buildActivity(Withreflink.class, left).setup().destroy().get();
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(null, (Object) ReflectionHelpers.getField(gone, "simpleExoPlayer"));
            assertEquals(b + "cdn/720.m3u8", pick(Kanald.class, b + "abs/master.m3u8", 1, "360", "720"));
            assertEquals(b + "cdn/720.m3u8", pick(M3u8.class, b + "abs/master.m3u8", 1, "360", "720"));
            assertEquals(b + "rel/720.m3u8", pick(Rapidrame.class, b + "rel/master.m3u8", 1, "360", "720"));
            Activity m = start(M3u8.class, b + "slow/index.m3u8");
            first = ReflectionHelpers.getField(m, "simpleExoPlayer");
            assertEquals(b + "slow/index.m3u8", played(m));
            assertTrue(ReflectionHelpers.getField(first, "playerReleased"));
        } finally {
            server.stop(0);
        }
    }

    private static Activity start(Class<? extends Activity> cls, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("url", url);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    // Waits for the quality dialog, checks its entries, picks one and returns the stream the player then has.
    private static String pick(Class<? extends Activity> cls, String url, int which, String... entries) {
        Activity activity = start(cls, url);
        AlertDialog dialog = (AlertDialog) await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d : null;
        });
        assertEquals("Kalite Seçimi:", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ListAdapter adapter = dialog.getListView().getAdapter();
        String[] shown = new String[adapter.getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = String.valueOf(adapter.getItem(i));
        }
        assertArrayEquals(entries, shown);
        dialog.getListView().performItemClick(null, which, which);
        return played(activity);
    }

    // Returns the stream the player plays without a dialog.
    private static String direct(Class<? extends Activity> cls, String url) {
        String played = played(start(cls, url));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog != null && dialog.isShowing());
        return played;
    }

    private static String played(Activity activity) {
        return await(() -> {
            SimpleExoPlayer player = ReflectionHelpers.getField(activity, "simpleExoPlayer");
            MediaItem item = player == null ? null : player.getCurrentMediaItem();
            return item == null ? null : item.playbackProperties.uri.toString();
        });
    }

    private static <T> T await(Supplier<T> check) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = check.get();
            if (t != null) {
                return t;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
        return null;
    }
}
