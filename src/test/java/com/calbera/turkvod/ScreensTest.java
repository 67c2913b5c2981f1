package com.calbera.turkvod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbera.turkvod.adapter.GetModullistAdapter;
import com.calbera.turkvod.adapter.MainRecyclerAdapter;
import com.calbera.turkvod.model.AllCategory;
import com.calbera.turkvod.model.GetModullist;
import com.calbera.turkvod.parser.*;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens' jobs (splash, update, settings, home, navigation, row click, search) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static final String APK = "http://vod-portal.example/apk/TURKvod.apk";
    final Context ctx = RuntimeEnvironment.getApplication();

    // Splash: the catalogue offers version 200 (< 205): no dialog; after 1 s Ayarlar without a user key, else AnaSayfa.
    @Test
    public void splashWithoutUpdateOpensSettingsOrHomeAfterOneSecond() throws Exception {
        StubServer.ensure();
        assertEquals(Ayarlar.class.getName(), splash().getComponent().getClassName());
        prefs().edit().putString("userKey", "anahtar").commit();
        assertEquals(AnaSayfa.class.getName(), splash().getComponent().getClassName());
    }

    // Splash: a newer version asks; Evet starts Update with the APK address, Hayır goes on. The stand-in's version
    // comes from its environment, so a second stand-in answers on another port and the proxy points there meanwhile.
    @Test
    public void newerVersionAsksEvetUpdatesHayirGoesOn() throws Exception {
        withVersion("300", 18300, () -> {
            Giris g = Robolectric.buildActivity(Giris.class).setup().get();
            AlertDialog d = dialog();
            assertEquals("Güncelleme mevcut. İndirilsin mi?", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(g).getNextStartedActivity();
            assertEquals(Update.class.getName(), next.getComponent().getClassName());
            assertEquals(APK, next.getStringExtra("PageUrl"));

            g = Robolectric.buildActivity(Giris.class).setup().get();
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(Ayarlar.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
        });
    }

    // Rule of the version check: only a higher number is an update; the same version goes straight on.
    @Test
    public void sameVersionIsNoUpdate() throws Exception {
        withVersion("205", 18205, () -> assertEquals(Ayarlar.class.getName(), splash().getComponent().getClassName()));
    }

    // Rule of the version check: a version file without a version, or no answer (nothing listens at the proxy's port),
    // goes on.
    @Test
    public void versionCheckWithoutVersionOrAnswerGoesOn() throws Exception {
        withVersion("yok", 18206, () -> assertEquals(Ayarlar.class.getName(), splash().getComponent().getClassName()));
        String old = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "18207");
        try {
            assertEquals(Ayarlar.class.getName(), splash().getComponent().getClassName());
        } finally {
            System.setProperty("http.proxyPort", old);
        }
    }

    // Update: the APK lands in the external files folder and goes to the installer through GenericFileProvider.
    @Test
    public void updateDownloadsAndStartsInstaller() throws Exception {
        StubServer.ensure();
        Update u = Robolectric.buildActivity(Update.class, new Intent(ctx, Update.class).putExtra("PageUrl", APK)).setup().get();
        until(u::isFinishing);
        Intent next = shadowOf(u).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("application/vnd.android.package-archive", next.getType());
        assertEquals("content://com.calbera.turkvod.provider/files/TURKvod.apk", next.getData().toString());
        assertTrue((next.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] apk = Files.readAllBytes(new File(ctx.getExternalFilesDir(null), "TURKvod.apk").toPath());
        assertEquals("PK\3\4TURKvod 200", new String(apk, StandardCharsets.UTF_8));
    }

    // Settings: the fields show "mypref" (the device address as getMacAddr finds it), Submit saves both and opens
    // AnaSayfa.
    @Test
    public void settingsFillSaveAndOpenHome() {
        prefs().edit().putString("macKey", "11:22:33:44:55:66").putString("userKey", "anahtar").commit();
        Ayarlar a = Robolectric.buildActivity(Ayarlar.class).setup().get();
        String mac = Ayarlar.getMacAddr();
        assertEquals(mac.isEmpty() ? "11:22:33:44:55:66" : mac, text(a, R.id.editText1));
        assertEquals("anahtar", text(a, R.id.editText2));
        submit(a, "AA:BB:CC:DD:EE:FF", "yeni");
        assertEquals("AA:BB:CC:DD:EE:FF", prefs().getString("macKey", null));
        assertEquals("yeni", prefs().getString("userKey", null));
        assertEquals(AnaSayfa.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // Rule of the settings: either field empty shows the toast and opens nothing.
    @Test
    public void emptySettingsFieldShowsToast() {
        Ayarlar a = Robolectric.buildActivity(Ayarlar.class).setup().get();
        for (String[] f : new String[][]{{"", "anahtar"}, {"AA:BB", ""}}) {
            ShadowToast.reset();
            submit(a, f[0], f[1]);
            assertEquals("Şifre Girilmedi !!!", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    // Home: category 1 then tabs 2 and 3 show each category's title with its posters; a poster opens its screen.
    @Test
    public void homeCatalogueTabsAndPosters() throws Exception {
        StubServer.ensure();
        AnaSayfa a = Robolectric.buildActivity(AnaSayfa.class).setup().get();
        RecyclerView main = a.findViewById(R.id.main_recycler);
        categories(main, "Yeni Filmler 6", "Fragmanlar 2");
        poster(main, 0, "Kuzey Yıldızı", Getmodul.class, "http://media-portal.example/10/film.php?tur=f&id=kuzey");
        poster(main, 1, "Kuzey Yıldızı fragmanı (youtube)", Youtube.class, "https://www.youtube.com/watch?v=yt1");
        TabLayout tabs = a.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        categories(main, "Yerli Diziler 2", "Yabancı Diziler 2");
        tabs.getTabAt(2).select();
        categories(main, "Belgeseller 2", "Canlı Kanallar 5");
        poster(main, 1, "Haber 1", M3u8.class, "http://streamhost.example/media/haber1/master.m3u8");
    }

    // Rule of the home posters: a poster whose address is an iframe.php page with a parameter opens Fileru.
    @Test
    public void iframePosterOpensFileru() {
        String url = "dizillalink::https://contentx.me/iframe.php?v=fr1::https://contentx.me/";
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView main = new RecyclerView(a);
        main.setLayoutManager(new LinearLayoutManager(a));
        main.setAdapter(new MainRecyclerAdapter(a, Arrays.asList(new Gson().fromJson("{\"categoryTitle\":\"Filmler\",\"categoryItemList\":"
                + "[{\"movieName\":\"Sessiz Liman\",\"fileUrl\":\"" + url + "\"}]}", AllCategory.class))));
        a.setContentView(main);
        layout(main);
        poster(main, 0, "Sessiz Liman", Fileru.class, url);
    }

    // Navigation: every drawer and options menu item of each screen opens its screen, portal lists with the screen's
    // host.
    static final Object[][] MENU = {
            {R.id.menu_home, AnaSayfa.class, null}, {R.id.menu_filmlist, Getmodul.class, "10/index_film.php?"},
            {R.id.menu_yerlidizi, Getmodul.class, "10/index_dizi_tr.php?"}, {R.id.menu_yabancidizi, Getmodul.class, "10/index_dizi_yab.php?"},
            {R.id.menu_iptv_tv, Getmodul.class, "10/index_tv.php?"}, {R.id.menu_iptv_spor, Getmodul.class, "10/index_spor.php?"},
            {R.id.menu_tv, Getmodul.class, "10/tv_index.php?"}, {R.id.menu_iptv_test, Getmodul.class, "prvt/index.php?"},
            {R.id.menu_ch, Mychannels.class, null}, {R.id.menu_fav, Favoriler.class, null}, {R.id.menu_lokal, GetLokal.class, null},
            {R.id.menu_search, Search.class, null}, {R.id.menu_hakkinda, Getmodul.class, "10/12_info.php?"}, {R.id.ayarlar, Ayarlar.class, null}};

    @Test
    public void anaSayfaMenus() {
        menus(Robolectric.buildActivity(AnaSayfa.class).setup().get(), "http://media-portal.example/");
    }

    @Test
    public void getmodulMenus() {
        Intent i = new Intent(ctx, Getmodul.class).putExtra("url", "http://vod-portal.example/10/12_info.php?");
        menus(Robolectric.buildActivity(Getmodul.class, i).setup().get(), "http://vod-portal.example/");
    }

    @Test
    public void favorilerMenus() {
        menus(Robolectric.buildActivity(Favoriler.class).setup().get(), "http://streamhost.example/");
    }

    @Test
    public void getLokalMenus() {
        menus(Robolectric.buildActivity(GetLokal.class).setup().get(), "http://vod-portal.example/");
    }

    // Row click: a category "5" row opens the player of its host, any other row opens Getmodul with its address.
    @Test
    public void rowClickOpensPlayerOrList() {
        route(new Object[][]{
                {"5", "https://www.youtube.com/watch?v=yt1", Youtube.class}, {"5", "https://www.rapidrame.com/embed/rr1", Rapidrame.class},
                {"5", "https://closeload.com/video/embed/cl1", Rapidrame.class}, {"5", "https://mixdrop.co/e/mx1", Jsunpack.class},
                {"5", "https://videobin.co/embed-vb1.html", Videobin.class},
                {"5", "https://player.hdfcdn.example/play.php?vid=wr1withreflinkhttps://player.hdfcdn.example/", Withreflink.class},
                {"5", "hdfcdn::https://player.hdfcdn.example/hls/wr2/master.m3u8::ref::https://player.hdfcdn.example/", Withreflink.class},
                {"5", "https://vidmoly.to/embed-vm1.html", VidMoly.class}, {"5", "https://www.fembed.com/api/source/fe1", Fembed.class},
                {"5", "https://ok.ru/videoembed/ok1", Okru.class}, {"5", "https://lenembed.com/embed/ln1", Lenembed.class},
                {"5", "dizillalink::https://contentx.me/iframe.php?v=fr1::https://contentx.me/", Fileru.class},
                {"5", "https://i.tmgrup.com.tr/videoportal/atv/at1", Atv.class}, {"5", "https://kanald.mncdn.com/media/kd1/master.m3u8", Kanald.class},
                {"5", "stlkr::http://vod-portal.example/10/stalker.php", Getstlkr.class}, {"5", "https://www.startv.com.tr/canli-yayin/sv1", Startv.class},
                {"5", "https://www.dailymotion.com/embed/video/dm1", Dailymotion.class}, {"5", "https://www.canlitv.example/izletv/gn1", Genel.class},
                {"5", "http://streamhost.example/media/haber1/master.m3u8", M3u8.class},
                {"3", "http://vod-portal.example/10/film.php?tur=f&id=kuzey", Getmodul.class}});
    }

    // Rules of the row click: the first matching host wins (youtube only without googlevideo.com, getPlayer.php and
    // 'postedlink' leave their branch); a .m3u list row loses its TURKvodModul@/@m3u@TURKvod wrapping, a .m3u8 one
    // keeps it; a Mychannels row loses "favkanal::".
    @Test
    public void rowRoutingOrderAndWrapping() {
        route(new Object[][]{
                {"5", "https://rr1.googlevideo.com/videoplayback?src=youtube", M3u8.class},
                {"5", "https://www.youtube.com/embed/x?ref=vidmoly.to", Youtube.class},
                {"5", "https://vidmoly.to/embed-x.html?ok.ru/videoembed", VidMoly.class},
                {"5", "hdfcdn::https://player.hdfcdn.example/getPlayer.php?id=1", M3u8.class},
                {"5", "https://feurl.com/v/1?'postedlink'", M3u8.class},
                {"5", "favkanal::https://www.youtube.com/watch?v=yt1", Youtube.class, "https://www.youtube.com/watch?v=yt1"},
                {"3", "TURKvodModul@http://vod-portal.example/10/kanallar.m3u@m3u@TURKvod", Getmodul.class, "http://vod-portal.example/10/kanallar.m3u"},
                {"3", "TURKvodModul@http://vod-portal.example/10/a.m3u8@m3u@TURKvod", Getmodul.class}});
    }

    // Search: a query opens the portal's search in Getmodul, which lists the matches and a "Sonraki Sayfa" row.
    @Test
    public void searchListsMatchesAndNextPage() throws Exception {
        StubServer.ensure();
        Search s = Robolectric.buildActivity(Search.class).setup().get();
        ((EditText) s.findViewById(R.id.search_text)).setText("Liman");
        s.findViewById(R.id.search_button).performClick();
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(Getmodul.class.getName(), next.getComponent().getClassName());
        assertEquals("http://vod-portal.example/10/aramalar/Liman", next.getStringExtra("url"));
        Getmodul g = Robolectric.buildActivity(Getmodul.class, next).setup().get();
        assertEquals(Arrays.asList("Sessiz Liman", "Limandaki Ev", "Sonraki Sayfa"), names(g));
    }

    // Rule of the portal list and search: Getmodul asks the portal with the stored box_mac and key ("php" gains its
    // "?").
    @Test
    public void portalAddressGetsBoxMacAndKey() throws Exception {
        StubServer.ensure();
        String key = "k" + System.nanoTime();
        prefs().edit().putString("macKey", "AA:BB").putString("userKey", key).commit();
        for (String[] c : new String[][]{{"10/index_film.php?", "10/index_film.php?&box_mac=AA:BB&key="},
                {"10/index_dizi_tr.php", "10/index_dizi_tr.php?box_mac=AA:BB&key="}}) {
            Intent i = new Intent(ctx, Getmodul.class).putExtra("url", "http://vod-portal.example/" + c[0]);
            Getmodul g = Robolectric.buildActivity(Getmodul.class, i).setup().get();
            assertTrue(names(g).size() > 1);
            assertTrue(c[1], new String(Files.readAllBytes(new File("target/stub.log").toPath()), StandardCharsets.UTF_8)
                    .contains("GET vod-portal.example/" + c[1] + key + " -> 200"));
        }
    }

    // ---- helpers

    SharedPreferences prefs() {
        return ctx.getSharedPreferences("mypref", Context.MODE_PRIVATE);
    }

    static void until(BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !ok.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Starts Giris, waits for the version answer to set the splash timer, and returns what starts exactly 1 s later.
    static Intent splash() throws Exception {
        Giris g = Robolectric.buildActivity(Giris.class).setup().get();
        until(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(shadowOf(g).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(g.isFinishing());
        return shadowOf(g).getNextStartedActivity();
    }

    static AlertDialog dialog() throws Exception {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    interface Body {
        void run() throws Exception;
    }

    static void withVersion(String version, int port, Body body) throws Exception {
        StubServer.ensure(port, "STUB_VERSION=" + version);
        String old = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            body.run();
        } finally {
            System.setProperty("http.proxyPort", old);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void submit(Ayarlar a, String mac, String user) {
        ((EditText) a.findViewById(R.id.editText1)).setText(mac);
        ((EditText) a.findViewById(R.id.editText2)).setText(user);
        a.findViewById(R.id.button).performClick();
    }

    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 20000);
    }

    // Waits until the home list shows these "title posters" rows.
    static void categories(RecyclerView main, String... expected) throws Exception {
        until(() -> {
            if (main.getAdapter() == null) return false;
            layout(main);
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < main.getAdapter().getItemCount(); i++) {
                View row = main.findViewHolderForAdapterPosition(i).itemView;
                rows.add(((TextView) row.findViewById(R.id.item_category)).getText() + " "
                        + ((RecyclerView) row.findViewById(R.id.item_recycler)).getAdapter().getItemCount());
            }
            return rows.equals(Arrays.asList(expected));
        });
    }

    // Clicks the first poster of the home list's category row and checks its name and the screen it opens.
    static void poster(RecyclerView main, int row, String name, Class<?> cls, String url) {
        RecyclerView items = main.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.item_recycler);
        layout(items);
        View poster = items.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(name, ((TextView) poster.findViewById(R.id.info_text)).getText().toString());
        poster.findViewById(R.id.item_image).performClick();
        started((Activity) main.getContext(), cls, url);
    }

    static void started(Activity a, Class<?> cls, String url) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " " + url, next);
        assertEquals(url, cls.getName(), next.getComponent().getClassName());
        assertEquals(cls.getSimpleName(), url, next.getStringExtra("url"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    static void menus(Activity a, String host) {
        NavigationView nav = a.findViewById(R.id.nav_menu);
        for (Object[] m : MENU) {
            String url = m[2] == null ? null : host + m[2];
            assertTrue(nav.getMenu().performIdentifierAction((int) m[0], 0));
            started(a, (Class<?>) m[1], url);
            assertTrue(shadowOf(a).clickMenuItem((int) m[0]));
            started(a, (Class<?>) m[1], url);
        }
    }

    // Shows rows {category, address, screen[, address it opens]} in GetModullistAdapter and clicks each.
    static void route(Object[][] rows) {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<GetModullist> list = new ArrayList<>();
        for (Object[] r : rows) {
            GetModullist m = new GetModullist();
            m.setCattegory((String) r[0]);
            m.setName("x");
            m.setDescription("");
            m.setImdb("");
            m.setUrl((String) r[1]);
            m.setImage_url("");
            list.add(m);
        }
        RecyclerView rv = new RecyclerView(a);
        rv.setLayoutManager(new LinearLayoutManager(a));
        rv.setAdapter(new GetModullistAdapter(a, list));
        a.setContentView(rv);
        layout(rv);
        for (int i = 0; i < rows.length; i++) {
            rv.findViewHolderForAdapterPosition(i).itemView.performClick();
            started(a, (Class<?>) rows[i][2], (String) rows[i][rows[i].length > 3 ? 3 : 1]);
        }
    }

    // The names of Getmodul's rows once the portal has answered.
    static List<String> names(Getmodul g) throws Exception {
        RecyclerView rv = g.findViewById(R.id.recyclerviewid);
        until(() -> rv.getAdapter() != null);
        layout(rv);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            names.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.v_name)).getText().toString());
        }
        return names;
    }
}
