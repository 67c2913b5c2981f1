/*
 * Shows a list of favorite entries read from a Favoriler.xml file in the app's external files
 * folder, and offers the app's shared drawer and toolbar navigation. onCreate builds the toolbar
 * and drawer, then calls getFavoriler. That method reads the whole file, splits it into channel
 * blocks with regular expressions, turns each block into a GetModullist with a category, name,
 * rating, description, link and image, and hands the list to a RecyclerView through
 * GetModullistAdapter. Both menus map item ids to other screens, most of them Getmodul with a
 * fixed list address passed as an extra.
 */
package com.calbera.turkvod;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbera.turkvod.adapter.GetModullistAdapter;
import com.calbera.turkvod.model.GetModullist;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class  Favoriler extends AppCompatActivity  {

    private RecyclerView recyclerView;

    /**
     * Filled by getFavoriler in file order; the adapter is built from this same list instance.
     */
    private List<GetModullist> MovieList;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    /**
     * Ties the drawer to the toolbar's navigation button; kept as a field so its state can be
     * synced once created.
     */
    ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getlist);

        // Keeps the display from sleeping while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        drawerLayout = findViewById(R.id.drawer);
        navigationView = findViewById(R.id.nav_menu);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // The toolbar must already be the support action bar; the two strings are the
        // accessibility descriptions for opening and closing the drawer.
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open,R.string.close);
        drawerLayout.addDrawerListener(toggle);
        // Matches the toolbar icon to the drawer's current open or closed state.
        toggle.syncState();

        // Each drawer item starts the matching screen, and Getmodul targets receive their list
        // address in the "url" extra; returning true marks every item as handled, including ids
        // with no case.
        navigationView.setNavigationItemSelectedListener(item -> {
            switch (item.getItemId()){
                case R.id.menu_home:
                    Intent home = new Intent(this, AnaSayfa.class);
                    startActivity(home);
                    break;

                case R.id.menu_filmlist:
                    Intent film = new Intent(this, Getmodul.class);
                    film.putExtra("url", "http://streamhost.example/10/index_film.php?");
                    startActivity(film);
                    break;

                case R.id.menu_yerlidizi:
                    Intent yerlidizi = new Intent(this, Getmodul.class);
                    yerlidizi.putExtra("url", "http://streamhost.example/10/index_dizi_tr.php?");
                    startActivity(yerlidizi);
                    break;

                case R.id.menu_yabancidizi:
                    Intent yabancidizi = new Intent(this, Getmodul.class);
                    yabancidizi.putExtra("url", "http://streamhost.example/10/index_dizi_yab.php?");
                    startActivity(yabancidizi);
                    break;

                case R.id.menu_iptv_tv:
                    Intent iptv_tv = new Intent(this, Getmodul.class);
                    iptv_tv.putExtra("url", "http://streamhost.example/10/index_tv.php?");
                    startActivity(iptv_tv);
                    break;

                case R.id.menu_iptv_spor:
                    Intent iptv_spor = new Intent(this, Getmodul.class);
                    iptv_spor.putExtra("url", "http://streamhost.example/10/index_spor.php?");
                    startActivity(iptv_spor);
                    break;

                case R.id.menu_tv:
                    Intent tv = new Intent(this, Getmodul.class);
                    tv.putExtra("url", "http://streamhost.example/10/tv_index.php?");
                    startActivity(tv);
                    break;

                case R.id.menu_iptv_test:
                    Intent iptv_test = new Intent(this, Getmodul.class);
                    iptv_test.putExtra("url", "http://streamhost.example/prvt/index.php?");
                    startActivity(iptv_test);
                    break;

                case R.id.menu_search:
                    Intent search = new Intent(this, Search.class);
                    startActivity(search);
                    break;

                case R.id.menu_ch:
                    Intent ch = new Intent(this, Mychannels.class);
                    startActivity(ch);
                    break;

                case R.id.menu_fav:
                    Intent fav = new Intent(this, Favoriler.class);
                    startActivity(fav);
                    break;

                case R.id.menu_hakkinda:
                    Intent hakkinda = new Intent(this, Getmodul.class);
                    hakkinda.putExtra("url", "http://streamhost.example/10/12_info.php?");
                    startActivity(hakkinda);
                    break;

                case R.id.menu_lokal:
                    Intent lokal = new Intent(this, GetLokal.class);
                    startActivity(lokal);
                    break;

                case R.id.ayarlar:
                    Intent ayarlar = new Intent(this, Ayarlar.class);
                    startActivity(ayarlar);
                    break;
            }
            return true;
        });

            //Assign variable
            MovieList = new ArrayList<>();
            recyclerView  = findViewById(R.id.recyclerviewid);
            // The list and recyclerView must be assigned before this call, because getFavoriler
            // adds to MovieList and then attaches the adapter to recyclerView.
            getFavoriler();

    }

    /**
     * The list file in the external files folder; Mychannels names its own.
     */
    protected String fileName() {
        return "Favoriler.xml";
    }

    /**
     * Runs on the main thread and parses with regular expressions instead of an XML parser, so
     * only the tag shapes matched below are recognized. Any exception is printed, and if it comes
     * before setuprecyclerview no adapter is attached.
     */
    private void getFavoriler() {
        try {

            String cattegory = "" ;
            String name = "";
            String description = "";
            String imdb = "";
            String img_url = "";
            String channel = "";
            String list_url = "";
            String descriptionmain = "";

            String xmlUrl=  fileName();
            File path = getExternalFilesDir(null);
            // The file lives in the app-specific external files folder, which needs no storage
            // permission.
            File file = new File(path,xmlUrl);

            StringBuilder text = new StringBuilder();

            // A missing or unreadable file leaves text empty, so no channel block matches and the
            // list stays empty.
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are rejoined with newlines so blocks spanning several lines still
                    // match the DOTALL patterns below.
                    text.append(line);
                    text.append('\n');
                }
                br.close();
            }
            catch (IOException e) {
            }

            String get_title = text.toString();

            // The lazy group stops at each block's own closing tag, so consecutive channels become
            // separate matches; [\s\S] already spans newlines.
            Pattern channelPattern = Pattern.compile("<channel>([\\s\\S]*?)</channel>",Pattern.DOTALL);
            Matcher channelMatcher = channelPattern.matcher(get_title);
            while (channelMatcher.find()) {
                GetModullist getModullist= new GetModullist();
                cattegory = ""; name = ""; description = ""; imdb = ""; img_url = ""; list_url = ""; descriptionmain = "";

                // Only the CDATA markers are removed, leaving their content in place so the inner
                // tags can be matched.
                channel = channelMatcher.group(1).replace("<![CDATA[","").replace("]]>","");

                // Captures the title text, the whole description element including its tags, and
                // the text of a following stream_url or playlist_url tag; the optional groups
                // between them allow any filler.
                Pattern pattern =Pattern.compile("<title>(.*?)</title>(?:|\\s+|[\\s\\S]*?)(<description>.*?</description>)(?:|\\s+|[\\s\\S]*?)<(?:stream_url|playlist_url)>(.*?)</(?:stream_url|playlist_url)>",Pattern.DOTALL);
                Matcher matcher = pattern.matcher(channel);

                // If a block holds several title, description and link runs, the last one wins.
                while (matcher.find()) {
                    name = matcher.group(1);
                    descriptionmain = matcher.group(2);
                    list_url = matcher.group(3);
                }

                // Later checks override earlier ones: a link containing tur=s and tv_modul is
                // first set to 4, then to 3, and if the block also has a stream_url tag it ends as
                // 5.
                if(list_url.contains("tur=k")){
                    cattegory = "1" ;
                }
                if(list_url.contains("tur=l")){
                    cattegory = "2" ;
                }
                if(list_url.contains("tur=f")){
                    cattegory = "3" ;
                }
                if(list_url.contains("tur=s")){
                    cattegory = "4" ;
                }
                if(list_url.contains("tur=s")&&list_url.contains("tv_modul")){
                    cattegory = "3" ; //tv kanalları
                }

                // Category 5 overrides all others when the block uses a stream_url tag or the link
                // contains stlkr::.
                if(channel.contains("stream_url")||list_url.contains("stlkr::")){
                    cattegory = "5" ;
                }

                if(descriptionmain.contains("img src=")) {
                    // Accepts double or single quotes around the source; with several images the
                    // last one is kept.
                    Pattern pattern2 = Pattern.compile("img src=[\"'](.*?)[\"']");
                    Matcher matcher2 = pattern2.matcher(descriptionmain);

                    while (matcher2.find()) {
                        img_url = matcher2.group(1);
                    }
                }

                if(descriptionmain.contains("IMDB PUANI")) {
                    // Takes the text between the rating label's colon and the next hyphen, spaces
                    // included: "IMDB PUANI: 7.5 - Story" gives " 7.5 ".
                    Pattern pattern3 = Pattern.compile("IMDB PUANI:(.*?)-", Pattern.DOTALL);
                    Matcher matcher3 = pattern3.matcher(descriptionmain);

                    while (matcher3.find()) {
                        imdb = matcher3.group(1);
                    }
                }

                try {
                    // Works on descriptionmain, which still has its description tags: skips the
                    // first inner tag, then either the rating up to its first hyphen or a bare
                    // space-hyphen, and keeps the rest. For "<description><img src='a.jpg'>IMDB
                    // PUANI: 7.5 - Story</description>" the group is " Story", and the two replace
                    // calls then find nothing to remove.
                    Pattern pattern4 = Pattern.compile("<description><[^>]+>(?:IMDB PUANI:.*?-| -)(.*?)</description>", Pattern.DOTALL);
                    Matcher matcher4 = pattern4.matcher(descriptionmain);
                    while (matcher4.find()) {
                        description = matcher4.group(1).replace("IMDB PUANI:", "").replace(" - ", "");
                    }
                }
                catch (Exception e) {
                    description = "";
                }

                // Entries whose name contains "Sonraki sayfa" get a fixed image and an empty
                // description and rating.
                if(name.contains("Sonraki sayfa")){
                    img_url = "http://streamhost.example/img/next2.png";
                    description = "" ;
                    imdb = "";
                }

                getModullist.setCattegory(cattegory);
                getModullist.setName(name);
                getModullist.setDescription(description);
                getModullist.setImdb(imdb);
                getModullist.setUrl(list_url);
                getModullist.setImage_url(img_url);

                // Every channel block adds exactly one entry, even when the inner pattern found no
                // match.
                MovieList.add(getModullist);

            }
            // The adapter is attached once, after all blocks are parsed.
            setuprecyclerview(MovieList);

        } catch (Exception e) {
            e.printStackTrace(); }
    }

    //options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu whose item ids the handler below checks.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }


    //menu click function
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Separate if checks rather than a chain; the ids are distinct, so at most one branch
        // runs. Returning true for every item means the superclass handler is never reached.
        if(item.getItemId() == R.id.menu_home){
            Intent ana_sayfa = new Intent(this, AnaSayfa.class);
            startActivity(ana_sayfa);
        }

        if(item.getItemId() == R.id.menu_filmlist){
            Intent iptv_film = new Intent(Favoriler.this, Getmodul.class);
            iptv_film.putExtra("url", "http://streamhost.example/10/index_film.php?");
            startActivity(iptv_film);
        }

        if(item.getItemId() == R.id.menu_yerlidizi){
            Intent yerlidizi = new Intent(Favoriler.this, Getmodul.class);
            yerlidizi.putExtra("url", "http://streamhost.example/10/index_dizi_tr.php?");
            startActivity(yerlidizi);
        }

        if(item.getItemId() == R.id.menu_yabancidizi){
            Intent yabancidizi = new Intent(Favoriler.this, Getmodul.class);
            yabancidizi.putExtra("url", "http://streamhost.example/10/index_dizi_yab.php?");
            startActivity(yabancidizi);
        }
        if(item.getItemId() == R.id.menu_iptv_tv){
            Intent iptv_tv = new Intent(Favoriler.this, Getmodul.class);
            iptv_tv.putExtra("url", "http://streamhost.example/10/index_tv.php?");
            startActivity(iptv_tv);
        }

        if(item.getItemId() == R.id.menu_iptv_spor){
            Intent iptv_spor = new Intent(Favoriler.this, Getmodul.class);
            iptv_spor.putExtra("url", "http://streamhost.example/10/index_spor.php?");
            startActivity(iptv_spor);
        }

        if(item.getItemId() == R.id.menu_tv){
            Intent tv= new Intent(Favoriler.this, Getmodul.class);
            tv.putExtra("url", "http://streamhost.example/10/tv_index.php?");
            startActivity(tv);
        }

        if(item.getItemId() == R.id.menu_iptv_test){
            Intent iptv_test= new Intent(Favoriler.this, Getmodul.class);
            iptv_test.putExtra("url", "http://streamhost.example/prvt/index.php?");
            startActivity(iptv_test);
        }

        if(item.getItemId() == R.id.menu_ch){
            Intent my_channel = new Intent(this, Mychannels.class);
            startActivity(my_channel);
        }

        if(item.getItemId() == R.id.menu_fav){
            Intent fav = new Intent(this, Favoriler.class);
            startActivity(fav);
        }

        if(item.getItemId() == R.id.menu_lokal){
            Intent lokal = new Intent(this, GetLokal.class);
            startActivity(lokal);
        }

        if(item.getItemId() == R.id.menu_search){
            Intent search= new Intent(this, Search.class);
            startActivity(search);
        }

        if(item.getItemId() == R.id.menu_hakkinda){
            Intent info= new Intent(this, Getmodul.class);
            info.putExtra("url", "http://streamhost.example/10/12_info.php?");
            startActivity(info);
        }

        if(item.getItemId() == R.id.ayarlar){
            Intent ayarlar= new Intent(this, Ayarlar.class);
            startActivity(ayarlar);
        }
        return true;
    }

    /**
     * The parameter shadows the field of the same name; the adapter is built from the list passed
     * in, laid out as a single vertical list.
     */
    private void setuprecyclerview(List<GetModullist>MovieList) {
        GetModullistAdapter myadapter = new GetModullistAdapter(this,MovieList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(myadapter);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Hands every key event to the default dispatch unchanged.
        return super.dispatchKeyEvent(event);
    }

}
