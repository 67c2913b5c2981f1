package com.calbera.turkvod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.calbera.turkvod.model.GetModullist;
import com.calbera.turkvod.model.Getstlkrlist;
import com.calbera.turkvod.parser.M3u8;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The list screens: portal list, playlist list, favourites, local list, Stalker lists, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    static final String H = "http://vod-portal.example/", MEDIA = "http://streamhost.example/media/";
    static final String NEXT = "img/next2.png";
    // One channel list for the three copies of the row rules (Getmodul, Favoriler, GetLokal): categories from "tur=",
    // tv_modul, stream_url and stlkr::; what a channel lacks (image, rating, description, category) stays empty, not
    // the one before's; a "Sonraki sayfa" row gets the fixed image and loses description and rating.
    static final String RULES = "<items>\n"
            + "<channel><title>Dizi</title><description><img src='a.png'>IMDB PUANI: 7.5 - Konu</description><playlist_url>u?tur=k</playlist_url></channel>\n"
            + "<channel><title><![CDATA[Bölüm]]></title>\n<description>düz</description>\n<playlist_url>u?tur=l</playlist_url></channel>\n"
            + "<channel><title>Film</title><description><img src=\"b.png\"> - Öykü</description><playlist_url>u?tur=f</playlist_url></channel>\n"
            + "<channel><title>Kanallar</title><description><i> - TV</description><playlist_url>u?tur=s</playlist_url></channel>\n"
            + "<channel><title>Modül</title><description><i> - M</description><playlist_url>tv_modul?tur=s</playlist_url></channel>\n"
            + "<channel><title>Stalker</title><description><i> - S</description><playlist_url>stlkr::s</playlist_url></channel>\n"
            + "<channel><title>Canlı</title><description><i> - C</description><stream_url>c.m3u8?tur=f</stream_url></channel>\n"
            + "<channel><title>Liste</title><description><i> - L</description><playlist_url>l</playlist_url></channel>\n"
            + "<channel><title>Sonraki sayfa</title><description><img src='n.png'>IMDB PUANI: 8 - x</description><playlist_url>p?tur=f</playlist_url></channel>\n"
            + "</items>\n";

    static List<String> rules(String host) {
        return Arrays.asList("1|Dizi|u?tur=k|a.png| 7.5 | Konu", "2|Bölüm|u?tur=l|||", "3|Film|u?tur=f|b.png|| Öykü",
                "4|Kanallar|u?tur=s||| TV", "3|Modül|tv_modul?tur=s||| M", "5|Stalker|stlkr::s||| S",
                "5|Canlı|c.m3u8?tur=f||| C", "|Liste|l||| L", "3|Sonraki sayfa|p?tur=f|" + host + NEXT + "||");
    }

    static final List<HttpServer> SERVERS = new ArrayList<>();
    final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void stub() {
        StubServer.ensure();
    }

    // Portal list: the film index as Favoriler's menu asks it (streamhost): rows with category, name, rating,
    // description and image; the "Sonraki sayfa" row gets vod-portal's next image and loses its rating.
    @Test
    public void portalListRowsAndNextPage() throws Exception {
        Getmodul g = open(Getmodul.class, "http://streamhost.example/10/index_film.php?");
        String h = "http://streamhost.example/";
        assertEquals(Arrays.asList("3|Kuzey Yıldızı|" + h + "10/film.php?tur=f&id=kuzey|" + h + "img/kuzey.png| 7.4 | Bir deniz feneri bekçisinin adadaki son kışı.",
                "3|Sessiz Liman|" + h + "10/film.php?tur=f&id=liman|" + h + "img/liman.png| 6.8 | Küçük bir balıkçı kasabasında kaybolan bir tekne.",
                "3|Gece Treni|" + h + "10/film.php?tur=f&id=tren|" + h + "img/tren.png| 7.1 | İstanbul'dan Kars'a giden trende beklenmedik bir karşılaşma.",
                "3|Bozkır Rüzgârı|" + h + "10/film.php?tur=f&id=bozkir|" + h + "img/bozkir.png| 6.5 | Anadolu bozkırında bir çobanın zorlu yolculuğu.",
                "3|Sonraki sayfa >>|" + h + "10/index_film.php?tur=f&sayfa=2|" + H + NEXT + "||"), rows(g));
        Intent next = click(g, 4);
        assertEquals(h + "10/index_film.php?tur=f&sayfa=2", next.getStringExtra("url"));
        assertEquals(Arrays.asList("Kırık Ayna", "Son Perde"), names(Robolectric.buildActivity(Getmodul.class, next).setup().get()));
    }

    // Rules of the portal list: a search page's rows are category 3 unless "tur=" says otherwise, and its "Sonraki
    // Sayfa" row carries the page's next_page_url, which opens the next page.
    @Test
    public void searchPageCategoriesAndNextPageAddress() throws Exception {
        Getmodul g = open(Getmodul.class, H + "10/aramalar/i");
        List<String> rows = rows(g);
        assertEquals(Arrays.asList("3|Sessiz Liman", "3|Gece Treni", "3|Mavi Okyanus", "1|Limandaki Ev", "3|Sonraki Sayfa"), heads(rows));
        assertEquals("3|Sonraki Sayfa|" + H + "10/aramalar/i?sayfa=2|" + H + NEXT + "||", rows.get(4));
        Intent next = click(g, 4);
        assertEquals(Arrays.asList("Galaksi Devriyesi", "Sisli Sokaklar", "Sonraki Sayfa"), names(Robolectric.buildActivity(Getmodul.class, next).setup().get()));
    }

    // Rules of the portal list: categories, fields a channel lacks stay empty, the "Sonraki sayfa" row.
    @Test
    public void portalRowRules() throws Exception {
        assertEquals(rules(H), rows(open(Getmodul.class, serve(RULES) + "liste.php")));
    }

    // Playlist list: an .m3u address and a type=m3u one list one category-5 row per #EXTINF entry; a row plays its
    // stream.
    @Test
    public void playlistListsEntries() throws Exception {
        Getmodul g = open(Getmodul.class, H + "10/kanallar.m3u");
        assertEquals(Arrays.asList("5|Haber 1|" + MEDIA + "haber1/master.m3u8|||", "5|Belgesel TV|" + MEDIA + "belgeseltv/master.m3u8|||",
                "5|Çocuk Kanalı|" + MEDIA + "cocuk/master.m3u8|||", "5|Spor 1|" + MEDIA + "spor1/master.m3u8|||",
                "5|Spor 2|" + MEDIA + "spor2/master.m3u8|||"), rows(g));
        Intent play = click(g, 4);
        assertEquals(M3u8.class.getName(), play.getComponent().getClassName());
        assertEquals(MEDIA + "spor2/master.m3u8", play.getStringExtra("url"));
        assertEquals(Arrays.asList("Spor 1", "Spor 2"), names(open(Getmodul.class, H + "10/kanallar.php?type=m3u&grup=spor")));
    }

    // Rule of the playlist list: the name starts after the first comma (one in the attributes moves it), and a last
    // address with no whitespace after it is left out.
    @Test
    public void playlistEntryPattern() throws Exception {
        String m3u = "#EXTM3U\n#EXTINF:-1 tvg-name=\"A,B\",Bir\r\nhttp://x/1\n#EXTINF:-1,İki\nhttp://x/2";
        assertEquals(Arrays.asList("5|B\",Bir|http://x/1|||", "5|İki|http://x/2|||"), rows(open(Getmodul.class, serve(m3u + "\n") + "l.m3u")));
        assertEquals(Arrays.asList("5|B\",Bir|http://x/1|||"), rows(open(Getmodul.class, serve(m3u) + "l.m3u")));
    }

    // Favourites: Favoriler lists Favoriler.xml of the external files folder by the row rules (its next image on
    // streamhost).
    @Test
    public void favouritesListTheFile() throws Exception {
        write("Favoriler.xml", RULES);
        assertEquals(rules("http://streamhost.example/"), rows(Robolectric.buildActivity(Favoriler.class).setup().get()));
    }

    // Local list: the subscription check is refused ("NoMoreTime"): nothing is listed, shown or opened although the
    // local file is there. Behind the check, getlokal lists TURKvodLokal.xml by the row rules.
    @Test
    public void localListStaysBehindRefusedCheck() throws Exception {
        String key = "k" + System.nanoTime();
        ctx.getSharedPreferences("mypref", Context.MODE_PRIVATE).edit().putString("userKey", key).commit();
        write("TURKvodLokal.xml", RULES);
        GetLokal l = Robolectric.buildActivity(GetLokal.class).setup().get();
        File log = new File("target/stub.log");
        ScreensTest.until(() -> read(log).contains("GET vod-portal.example/stlkr.php?scrty=" + key + " -> 200"));
        for (int i = 0; i < 20; i++, Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView rv = l.findViewById(R.id.recyclerviewid);
        assertNull(rv.getAdapter());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(l).getNextStartedActivity());
        ReflectionHelpers.callInstanceMethod(l, "getlokal");
        assertEquals(rules(H), rows(l));
    }

    // Stalker lists: the portal's "stlkr::" row lists the groups (id and title); a group's id lists its channels; a
    // channel's id, with "tur=", opens StlkrPlay.
    @Test
    public void stalkerListsAndChannel() throws Exception {
        Getstlkr s = open(Getstlkr.class, "stlkr::" + H + "10/stalker.php");
        assertEquals(Arrays.asList(H + "10/stalker.php?grup=tv|Ulusal Kanallar", H + "10/stalker.php?grup=spor|Spor Kanalları"), rows(s));
        Intent group = click(s, 1);
        assertEquals(Getstlkr.class.getName(), group.getComponent().getClassName());
        s = Robolectric.buildActivity(Getstlkr.class, group).setup().get();
        assertEquals(Arrays.asList(H + "10/stalker.php?tur=s&ch=spor1|Spor 1", H + "10/stalker.php?tur=s&ch=spor2|Spor 2"), rows(s));
        Intent play = click(s, 1);
        assertEquals(StlkrPlay.class.getName(), play.getComponent().getClassName());
        assertEquals(H + "10/stalker.php?tur=s&ch=spor2", play.getStringExtra("url"));
    }

    // ---- helpers (ScrapingTest and PlaylistPlayerTest use them too)

    static <T extends Activity> T open(Class<T> cls, String url) {
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("url", url)).setup().get();
    }

    // The rows once shown: "category|name|address|image|rating|description" (fields never set left out), or "id|title".
    static List<String> rows(Activity a) throws Exception {
        RecyclerView rv = a.findViewById(R.id.recyclerviewid);
        ScreensTest.until(() -> rv.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (Object o : (List<?>) ReflectionHelpers.getField(rv.getAdapter(), "mData")) {
            if (o instanceof Getstlkrlist) {
                rows.add(((Getstlkrlist) o).getId() + "|" + ((Getstlkrlist) o).getTitle());
                continue;
            }
            GetModullist m = (GetModullist) o;
            StringBuilder b = new StringBuilder(m.getCattegory() + "|" + m.getName() + "|" + m.getUrl());
            for (String f : new String[]{m.getImage_url(), m.getImdb(), m.getDescription()}) {
                b.append(f == null ? "" : "|" + f);
            }
            rows.add(b.toString());
        }
        return rows;
    }

    static List<String> names(Activity a) throws Exception {
        List<String> names = new ArrayList<>();
        for (String r : rows(a)) {
            names.add(r.split("\\|")[1]);
        }
        return names;
    }

    static List<String> heads(List<String> rows) {
        List<String> l = new ArrayList<>();
        for (String r : rows) {
            l.add(r.replaceAll("^([^|]*\\|[^|]*).*", "$1"));
        }
        return l;
    }

    // Clicks row i as a user would and returns the screen it starts.
    static Intent click(Activity a, int i) {
        RecyclerView rv = a.findViewById(R.id.recyclerviewid);
        ScreensTest.layout(rv);
        rv.findViewHolderForAdapterPosition(i).itemView.performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @After
    public void stop() {
        stopServers();
    }

    static void stopServers() {
        SERVERS.forEach(s -> s.stop(0));
        SERVERS.clear();
    }

    // Serves body at a local address (reached without the proxy) and returns "http://127.0.0.1:port/".
    static String serve(String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        SERVERS.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void write(String name, String text) throws Exception {
        Files.write(new File(ctx.getExternalFilesDir(null), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
