package com.calbera.turkvod;

import static com.calbera.turkvod.ListsTest.click;
import static com.calbera.turkvod.ListsTest.names;
import static com.calbera.turkvod.ListsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Getmodul's scraping of the three sites, driven by clicking rows as a user would: categories, films (paging,
 * seasons), parts, videos and the link that starts a player, with each step's site branch.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrapingTest {
    static final String IMG = "http://vod-portal.example/img/";

    @Before
    public void stub() {
        StubServer.ensure();
    }

    // 720pizle: categories (relative links), a category's films and its "Sonraki" page, a film's language parts and
    // trailer (a YouTube watch row), a part's sources, and the links: Fembed's API source and Fileru's dizillalink.
    @Test
    public void pizle() throws Exception {
        String h = "https://720pizle.com";
        Getmodul g = ListsTest.open(Getmodul.class, "TRModules@" + h + "/@start@");
        assertEquals(Arrays.asList("1|EN SON EKLENENLER|TRModules@" + h + "@category@", "1|AKSIYON|TRModules@" + h + "/kategori/aksiyon/@category@",
                "1|KOMEDI|TRModules@" + h + "/kategori/komedi/@category@"), rows(g));
        g = next(g, 1);
        assertEquals(Arrays.asList("3|SON GÖREV|TRModules@" + h + "/film/pz1/@film@|" + IMG + "pz1.png",
                "3|GECE YARISI OPERASYONU|TRModules@" + h + "/film/pz2/@film@|" + IMG + "pz2.png",
                "3|>> Sonraki sayfa >>|TRModules@" + h + "/kategori/aksiyon/page/2/@category@|" + IMG + "next2.png"), rows(g));
        assertEquals(Arrays.asList("KAYIP ŞEHIR"), names(next(g, 2)));
        g = next(g, 0);
        assertEquals(Arrays.asList("4|ALTYAZILI|TRModules@" + h + "/izle/altyazili/pz1/@parts@", "4|DUBLAJ|TRModules@" + h + "/izle/dublaj/pz1/@parts@",
                "5|YOUTUBE|https://www.youtube.com/watch?v=pz1"), rows(g));
        g = next(g, 0);
        String part = h + "/izle/altyazili/pz1/?kaynak=";
        assertEquals(Arrays.asList("4|FEMBED|TRModules@" + part + "fembed@video@", "4|PUB|TRModules@" + part + "pub@video@"), rows(g));
        assertEquals("Fembed https://www.fembed.net/api/source/pz1", player(g, 0));
        assertEquals("Fileru dizillalink::https://contentx.me/iframe.php?v=pz1::" + part + "pub", player(g, 1));
    }

    // fullhdfilmizlesene: categories (absolute links), films with image and rating going straight to @parts@, the
    // "ileri" page, a film's players as API tokens (a "tx":2 player once a language), and the links: VidMoly (made
    // https) or PlayAtom.
    @Test
    public void fullhd() throws Exception {
        String h = "https://www.fullhdfilmizlesene.com";
        Getmodul g = ListsTest.open(Getmodul.class, "TRModules@" + h + "/@start@");
        assertEquals(Arrays.asList("EN SON EKLENENLER", "DRAM", "MACERA"), names(g));
        g = next(g, 1);
        assertEquals(Arrays.asList("3|ESKI FOTOĞRAFLAR|TRModules@" + h + "/film/fh1/@parts@|" + IMG + "fh1.png| 7.2",
                "3|UZUN YOL|TRModules@" + h + "/film/fh2/@parts@|" + IMG + "fh2.png| 6.6",
                "3|>> Sonraki sayfa >>|TRModules@" + h + "/filmizle/dram/sayfa/2/@category@|" + IMG + "next2.png"), rows(g));
        assertEquals(Arrays.asList("SONBAHAR MEKTUPLARI"), names(next(g, 2)));
        g = next(g, 1);
        String api = "TRModules@fullhdfilmizlesene_parse:" + h + "/player/api.php?id=fh2&type=t&name=";
        assertEquals(Arrays.asList("4|VIDMOLY|" + api + "vidmoly&get=video&format=json&ssl=true@",
                "4|ATOM - TR|" + api + "atom&get=video&pno=tr&format=json&ssl=true@",
                "4|ATOM - EN|" + api + "atom&get=video&pno=en&format=json&ssl=true@"), rows(g));
        assertEquals("VidMoly https://vidmoly.to/embed-fh2.html", player(g, 0));
        assertEquals("PlayAtom //www.fullhdfilmizlesene.com/player/atom.php?v=fh2", player(g, 2));
    }

    // dizibox: the series (the latest row goes to /tum-bolumler/), the latest episodes as cards with their "next"
    // page, a series' season buttons and episodes, a season, an episode's parts (the selected one first), and each
    // part's player: ok.ru from base64 (Okru), atob(unescape()) (VidMoly), indifiles and molystream (M3u8).
    @Test
    public void dizibox() throws Exception {
        String h = "https://www.dizibox.tv";
        Getmodul g = ListsTest.open(Getmodul.class, "TRModules@" + h + "/@start@");
        assertEquals(Arrays.asList("1|EN SON EKLENENLER|TRModules@" + h + "/tum-bolumler/@category@",
                "1|DENIZ FENERI|TRModules@" + h + "/diziler/deniz-feneri/@category@", "1|SON DURAK|TRModules@" + h + "/diziler/son-durak/@category@"), rows(g));
        assertEquals(Arrays.asList("3|DENIZ FENERI 1. SEZON 1. BÖLÜM|TRModules@" + h + "/deniz-feneri-1-sezon-db1-izle/@film@|" + IMG + "db1.png",
                "3|DENIZ FENERI 1. SEZON 2. BÖLÜM|TRModules@" + h + "/deniz-feneri-1-sezon-db2-izle/@film@|" + IMG + "db2.png",
                "3|>> Sonraki sayfa >>|TRModules@" + h + "/tum-bolumler/page/2/@category@|" + IMG + "next2.png"), rows(next(g, 0)));
        g = next(g, 1);
        String s = "TRModules@" + h + "/diziler/deniz-feneri/sezon-";
        assertEquals(Arrays.asList("2|1. SEZON|" + s + "1/@category@", "2|2. SEZON|" + s + "2/@category@",
                "4|1. BÖLÜM|TRModules@" + h + "/deniz-feneri-1-sezon-db1-izle/@film@", "4|2. BÖLÜM|TRModules@" + h + "/deniz-feneri-1-sezon-db2-izle/@film@"), rows(g));
        g = next(g, 1);
        assertEquals(Arrays.asList("1. SEZON", "2. SEZON", "1. BÖLÜM"), names(g));
        g = next(g, 2);
        String e = "TRModules@" + h + "/deniz-feneri-2-sezon-db3-izle/";
        assertEquals(Arrays.asList("4|OKRU|" + e + "@parts@", "4|VIDMOLY|" + e + "2/@parts@", "4|INDIFILES|" + e + "3/@parts@",
                "4|MOLYSTREAM|" + e + "4/@parts@"), rows(g));
        assertEquals("Okru https://odnoklassniki.ru/videoembed/db3", player(g, 0));
        assertEquals("VidMoly https://vidmoly.to/embed-db3.html", player(g, 1));
        assertEquals("M3u8 " + h + "/media/db3/master.m3u8", player(g, 2));
        assertEquals("M3u8 https://dbx.molystream.org/db3/sheila", player(g, 3));
    }

    // dizibox: a page with several players (ok.ru, then VidMoly) opens each one's own player.
    @Test
    public void diziboxPageWithSeveralPlayers() throws Exception {
        String p = "https://www.dizibox.tv/player/", ok = Base64.getEncoder().encodeToString("https://ok.ru/video/db3".getBytes(StandardCharsets.UTF_8));
        String page = "<iframe src=\"" + p + "ok.php?v=" + ok + "\"></iframe>\n<iframe src=\"" + p + "moly.php?v=db3\"></iframe>\n";
        Getmodul g = ListsTest.open(Getmodul.class, "TRModules@" + ListsTest.serve(page) + "dizibox/@parts@");
        List<String> started = new ArrayList<>();
        ScreensTest.until(() -> {
            Intent i = shadowOf(g).getNextStartedActivity();
            if (i != null) started.add(i.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + i.getStringExtra("url"));
            return started.size() == 2;
        });
        Collections.sort(started);
        assertEquals(Arrays.asList("Okru https://odnoklassniki.ru/videoembed/db3", "VidMoly https://vidmoly.to/embed-db3.html"), started);
        ListsTest.stopServers();
    }

    // Clicks row i and opens the list it starts.
    static Getmodul next(Activity a, int i) {
        Intent intent = click(a, i);
        assertEquals(Getmodul.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Getmodul.class, intent).setup().get();
    }

    // Clicks row i, opens the step it starts and returns "Player url" of the player that step starts.
    static String player(Activity a, int i) throws Exception {
        Getmodul g = next(a, i);
        Intent[] started = new Intent[1];
        ScreensTest.until(() -> (started[0] = shadowOf(g).getNextStartedActivity()) != null);
        return started[0].getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + started[0].getStringExtra("url");
    }
}
