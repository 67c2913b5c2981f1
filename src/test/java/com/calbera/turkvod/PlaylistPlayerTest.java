package com.calbera.turkvod;

import static com.calbera.turkvod.ListsTest.MEDIA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.calbera.turkvod.parser.M3u8;
import com.calbera.turkvod.parser.Playm3u;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The playlist player (Playm3u, started by its intent) with its favourite toggle, and my channels. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistPlayerTest {
    static final String LIST = "http://vod-portal.example/10/kanallar.m3u";
    final File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Mychannels.xml");

    @Before
    public void stub() {
        StubServer.ensure();
    }

    @After
    public void stop() {
        ListsTest.stopServers();
    }

    // Playlist player: entry "pos" plays with its name shown; next and previous step; the channel list dialog shows
    // every entry and plays the one chosen.
    @Test
    public void playsEntryStepsAndChannelList() throws Exception {
        Playm3u p = start(LIST, 1);
        playing(p, "belgeseltv");
        assertEquals("Belgesel TV", ShadowToast.getTextOfLatestToast());
        p.findViewById(R.id.exos_next).performClick();
        playing(p, "cocuk");
        p.findViewById(R.id.exos_prev).performClick();
        p.findViewById(R.id.exos_prev).performClick();
        playing(p, "haber1");
        p.findViewById(R.id.kanallist).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList(":: Haber 1", ":: Belgesel TV", ":: Çocuk Kanalı", ":: Spor 1", ":: Spor 2"), entries(d));
        d.getListView().performItemClick(null, 3, 3);
        playing(p, "spor1");
    }

    // Rules of the playlist player: next at the last entry plays the first, previous at the first the last; the
    // player's pattern also takes a last address with nothing after it.
    @Test
    public void stepsWrapAround() throws Exception {
        Playm3u p = start(ListsTest.serve("#EXTM3U\n#EXTINF:-1,A\nhttp://x/a.m3u8\n#EXTINF:-1,B\nhttp://x/b.m3u8") + "l.m3u", 1);
        assertEquals("http://x/b.m3u8", played(p));
        p.findViewById(R.id.exos_next).performClick();
        assertEquals("http://x/a.m3u8", played(p));
        p.findViewById(R.id.exos_prev).performClick();
        assertEquals("http://x/b.m3u8", played(p));
    }

    // Favourite and my channels: the toggle adds the playing channel to Mychannels.xml with "favkanal::" (once: a
    // second press only tells so); Mychannels lists it and its row plays the address behind the prefix.
    @Test
    public void favouriteAddedAndListedInMyChannels() throws Exception {
        Playm3u p = start(LIST, 0);
        playing(p, "haber1");
        String line = "<channel><title><![CDATA[Haber 1]]></title><description><![CDATA[<img src=\"\"/>]]></description>"
                + "<stream_url><![CDATA[favkanal::" + MEDIA + "haber1/master.m3u8]]></stream_url></channel>";
        p.findViewById(R.id.fav_button).performClick();
        assertEquals("Haber 1  Favori Kanallara Eklendi !!!", ShadowToast.getTextOfLatestToast());
        p.findViewById(R.id.fav_button).performClick();
        assertEquals("Daha önce favorilere eklenmiş !!!", ShadowToast.getTextOfLatestToast());
        assertEquals("\n" + line, ListsTest.read(file));
        Mychannels m = Robolectric.buildActivity(Mychannels.class).setup().get();
        assertEquals(Arrays.asList("5|Haber 1|favkanal::" + MEDIA + "haber1/master.m3u8|||"), ListsTest.rows(m));
        Intent play = ListsTest.click(m, 0);
        assertEquals(M3u8.class.getName(), play.getComponent().getClassName());
        assertEquals(MEDIA + "haber1/master.m3u8", play.getStringExtra("url"));
    }

    // Rule of the favourite toggle: an address that carries "favkanal::" and is in the file is removed from it (its
    // exact line), with a notice, and Favoriler opens.
    @Test
    public void favouriteWithPrefixIsRemoved() throws Exception {
        String url = ListsTest.serve("#EXTINF:-1,Fav\nhttp://x/favkanal::f.m3u8\n") + "l.m3u";
        String keep = "<channel><title><![CDATA[Öteki]]></title><description><![CDATA[<img src=\"\"/>]]></description><stream_url><![CDATA[favkanal::http://x/o]]></stream_url></channel>";
        String fav = "<channel><title><![CDATA[Fav]]></title><description><![CDATA[<img src=\"\"/>]]></description><stream_url><![CDATA[http://x/favkanal::f.m3u8]]></stream_url></channel>";
        java.nio.file.Files.write(file.toPath(), (keep + "\n" + fav + "\n").getBytes("UTF-8"));
        Playm3u p = start(url, 0);
        assertEquals("http://x/favkanal::f.m3u8", played(p));
        p.findViewById(R.id.fav_button).performClick();
        assertEquals("Favorilerden silindi !!!", ShadowToast.getTextOfLatestToast());
        assertEquals(keep + "\n\n", ListsTest.read(file));
        assertEquals(Favoriler.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    // Rules of the playlist player: D-pad keys before any entry plays do nothing; a channel whose address begins
    // another favourite's address is still added.
    @Test
    public void dpadBeforePlayAndFavouriteByWholeAddress() throws Exception {
        Playm3u e = start(ListsTest.serve("#EXTM3U\n") + "l.m3u", 0);
        for (int k : new int[] {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN}) {
            e.onKeyDown(k, new KeyEvent(KeyEvent.ACTION_DOWN, k));
        }
        Playm3u p = start(ListsTest.serve("#EXTINF:-1,On\nhttp://x/10\n#EXTINF:-1,Bir\nhttp://x/1\n") + "l.m3u", 0);
        assertEquals("http://x/10", played(p));
        p.findViewById(R.id.fav_button).performClick();
        p.findViewById(R.id.exos_next).performClick();
        assertEquals("http://x/1", played(p));
        p.findViewById(R.id.fav_button).performClick();
        assertEquals("Bir  Favori Kanallara Eklendi !!!", ShadowToast.getTextOfLatestToast());
    }

    static Playm3u start(String url, int pos) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Playm3u.class).putExtra("url", url).putExtra("pos", pos);
        return Robolectric.buildActivity(Playm3u.class, i).setup().get();
    }

    // Waits for the player to have a stream and returns it.
    static String played(Playm3u p) throws Exception {
        SimpleExoPlayer player = ReflectionHelpers.getField(p, "exoPlayer");
        ScreensTest.until(() -> player.getCurrentMediaItem() != null);
        MediaItem item = player.getCurrentMediaItem();
        return item.playbackProperties.uri.toString();
    }

    static void playing(Playm3u p, String channel) throws Exception {
        assertEquals(MEDIA + channel + "/master.m3u8", played(p));
        assertFalse(p.isFinishing());
    }

    static List<String> entries(AlertDialog d) {
        ListAdapter a = d.getListView().getAdapter();
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            l.add(String.valueOf(a.getItem(i)));
        }
        return l;
    }
}
