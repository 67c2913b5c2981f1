/*
 * Shows a list of channels read from a local XML file in the app's external files directory, but
 * only after a web check of the stored user key does not answer with the NoMoreTime marker.
 * onCreate wires the drawer and toolbar, creates the empty MovieList and the Volley queue, then
 * calls kontrol. Its success callback runs getlokal, which parses each channel element into a
 * GetModullist, fills MovieList and hands it to setuprecyclerview. The drawer listener and the
 * options menu map the same item ids to the same screens, most of them Getmodul with a url extra.
 * onDestroy cancels and stops the queue.
 */
package com.calbera.turkvod;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calbera.turkvod.adapter.GetModullistAdapter;
import com.calbera.turkvod.model.GetModullist;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetLokal extends AppCompatActivity {
    /**
     * Gets its LinearLayoutManager and adapter only in setuprecyclerview, so it stays empty until
     * the key check succeeds and the file is parsed.
     */
    private RecyclerView recyclerView;
    //for movie information
    private List<GetModullist> MovieList;
    /**
     * Created in onCreate before kontrol enqueues on it; onDestroy cancels every pending request
     * and stops it.
     */
    private RequestQueue queue;
    //--------menu----------
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    /**
     * Registered as a drawer listener and synced once right after, so the toolbar icon matches the
     * drawer's current state.
     */
    ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getlist);
        // The window flag keeps the display awake for as long as this screen's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //-----menu---
        drawerLayout = findViewById(R.id.drawer);
        navigationView = findViewById(R.id.nav_menu);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The two string resources are the accessibility descriptions for the open and close
        // actions of the toolbar icon.
        toggle = new ActionBarDrawerToggle(this,drawerLayout,toolbar,R.string.open,R.string.close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        // Each handled drawer item starts a new activity on top of this one. Ids not listed start
        // nothing, but the listener still returns true, which marks the item as selected. Choosing
        // the local item starts another copy of this screen, which repeats the key check and the
        // file read.
        navigationView.setNavigationItemSelectedListener(item -> {
            Intent intent;
            switch (item.getItemId()){
                case R.id.menu_home:
                    intent=new Intent(GetLokal.this, AnaSayfa.class);
                    startActivity(intent);
                    break;
                case R.id.menu_lokal:
                    intent=new Intent(GetLokal.this, GetLokal.class);
                    startActivity(intent);
                    break;
                case R.id.menu_filmlist:
                    intent=new Intent(GetLokal.this, Getmodul.class);
                    // Getmodul receives the index page it should load through the url extra; the
                    // options menu below passes the same value for the same id.
                    intent.putExtra("url", "http://vod-portal.example/10/index_film.php?");
                    startActivity(intent);
                    break;
                case R.id.menu_yerlidizi:
                    intent=new Intent(GetLokal.this, Getmodul.class);
                    intent.putExtra("url", "http://vod-portal.example/10/index_dizi_tr.php?");
                    startActivity(intent);
                    break;
                case R.id.menu_yabancidizi:
                    intent=new Intent(GetLokal.this, Getmodul.class);
                    intent.putExtra("url", "http://vod-portal.example/10/index_dizi_yab.php?");
                    startActivity(intent);
                    break;
                case R.id.menu_iptv_tv:
                    intent=new Intent(GetLokal.this, Getmodul.class);
                    intent.putExtra("url", "http://vod-portal.example/10/index_tv.php?");
                    startActivity(intent);
                    break;
                case R.id.menu_iptv_spor:
                    intent=new Intent(GetLokal.this, Getmodul.class);
                    intent.putExtra("url", "http://vod-portal.example/10/index_spor.php?");
                    startActivity(intent);
                    break;
                case R.id.menu_tv:
                    intent=new Intent(GetLokal.this, Getmodul.class);
                    intent.putExtra("url", "http://vod-portal.example/10/tv_index.php?");
                    startActivity(intent);
                    break;
                case R.id.menu_iptv_test:
                    intent=new Intent(GetLokal.this, Getmodul.class);
                    intent.putExtra("url", "http://vod-portal.example/prvt/index.php?");
                    startActivity(intent);
                    break;
                case R.id.menu_ch:
                    intent=new Intent(GetLokal.this, Mychannels.class);
                    startActivity(intent);
                    break;
                case R.id.menu_fav:
                    intent=new Intent(GetLokal.this, Favoriler.class);
                    startActivity(intent);
                    break;
                case R.id.menu_search:
                    intent=new Intent(GetLokal.this, Search.class);
                    startActivity(intent);
                    break;
                case R.id.menu_hakkinda:
                    intent=new Intent(GetLokal.this, Getmodul.class);
                    intent.putExtra("url", "http://vod-portal.example/10/12_info.php?");
                    startActivity(intent);
                    break;
                case R.id.ayarlar:
                    intent=new Intent(GetLokal.this, Ayarlar.class);
                    startActivity(intent);
                    break;
            }
            return true;
        });
        //initialize modullist
        MovieList = new ArrayList<>();
        //initializing recyclerview
        recyclerView = findViewById(R.id.recyclerviewid);
        // Must exist before kontrol runs, since kontrol adds its request to this queue.
        queue = Volley.newRequestQueue(this);
        // The list is filled only from kontrol's response callback. While the request is in
        // flight, or if it fails, the screen shows nothing.
        kontrol();
    }
    /**
     * Builds one GetModullist per channel element of the local file and appends it to MovieList,
     * then shows the list. Any unexpected exception is printed, and no adapter is set in that
     * case.
     */
    private void getlokal(){
        try {
            String turS="tur=s";
            // The file lives in the app-specific external files directory. If it is missing or
            // unreadable, the IOException is caught, text stays empty, no channel matches, and an
            // empty list is shown.
            File iptvFile = new File(getExternalFilesDir(null), "TURKvodLokal.xml");
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(iptvFile));
                String line;
                // readLine drops line endings, so each line gets a newline back. The patterns
                // below use DOTALL or [\s\S] so that matches can span these lines.
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();
            }
            catch (IOException e) {}
            String result = text.toString();
            String cattegory = "";
            String name = "";
            String description = "";
            String imdb = "";
            String img_url = "";
            String list_url = "";
            String descriptionmain = "";
            // The lazy group makes each channel element match separately, from its opening tag to
            // the nearest closing tag.
            Pattern pattern = Pattern.compile("<channel>([\\s\\S]*?)</channel>",Pattern.DOTALL);
            Matcher matcher = pattern.matcher(result);
            while (matcher.find()) {
                GetModullist getModullist = new GetModullist();
                // Every field is reset per channel, so a value found in one entry never carries
                // into the next.
                cattegory = ""; name = ""; description = ""; imdb = ""; img_url = ""; list_url = ""; descriptionmain = "";
                // Stripping the CDATA markers lets the later patterns match the HTML embedded in
                // the description as plain text.
                String tmp = Objects.requireNonNull(matcher.group(1))
                        .replace("<![CDATA[", "").replace("]]>", "");
                // Captures the title text, the whole description element including its tags, and
                // the text of whichever stream_url or playlist_url element follows. If the loop
                // finds several matches, the last one wins. If it finds none, all three stay empty
                // strings.
                Pattern pattern2 = Pattern.compile("<title>(.*?)</title>(?:|\\s+|[\\s\\S]*?)(<description>.*?</description>)(?:|\\s+|[\\s\\S]*?)<(?:stream_url|playlist_url)>(.*?)</(?:stream_url|playlist_url)>",Pattern.DOTALL);
                Matcher matcher2 = pattern2.matcher(tmp);
                while (matcher2.find()) {
                    name = matcher2.group(1);
                    descriptionmain = matcher2.group(2);
                    list_url = matcher2.group(3);
                }
                //---CategoryObj
                assert list_url != null;
                // Later checks override earlier ones. A url holding both tur=k and tur=f ends as
                // 3. With tur=s the value is 4, unless the url also holds tv_modul, which turns it
                // to 3. A url matching none of these leaves the category empty.
                if(list_url.contains("tur=k"))
                {
                    cattegory="1";
                }
                if(list_url.contains("tur=l"))
                {
                    cattegory="2";
                }
                if(list_url.contains("tur=f"))
                {
                    cattegory="3";
                }
                if((list_url.contains(turS)))
                {
                    cattegory="4";
                }
                if((list_url.contains(turS))&&(list_url.contains("tv_modul")))
                {
                    cattegory="3";
                }
                // tmp is the raw channel text, so a stream_url tag anywhere in it forces 5 over
                // every earlier result. The text stlkr:: in the url does the same.
                if(tmp.contains("stream_url") || list_url.contains("stlkr::"))
                {
                    cattegory="5";
                }
                //--Desc--
                //img
                assert descriptionmain != null;
                // Both quote styles are accepted. When the description holds several img src
                // attributes, only the last URL is kept.
                if(descriptionmain.contains("img src="))
                {
                    Pattern pattern4 = Pattern.compile("img src=[\"'](.*?)[\"']");
                    Matcher matcher4 = pattern4.matcher(descriptionmain);
                    while (matcher4.find()) {
                        img_url = matcher4.group(1);
                    }
                }
                //imdb
                if(descriptionmain.contains("IMDB PUANI"))
                {
                    // Captures everything between the marker and the next hyphen, with spaces
                    // kept. For example, "IMDB PUANI: 7.5 - Story" yields " 7.5 ". With several
                    // markers, the last capture wins.
                    Pattern pattern3 = Pattern.compile("IMDB PUANI:(.*?)-",Pattern.DOTALL);
                    Matcher matcher3 = pattern3.matcher(descriptionmain);
                    while (matcher3.find()) {
                        imdb = matcher3.group(1);
                    }
                }
                //desc
                try{
                    // Skips the description's opening tag and the first tag inside it. It then
                    // skips either the score part up to its hyphen or a bare " -", and captures
                    // the rest up to the closing tag. For example, "<description><img src='a'>IMDB
                    // PUANI: 7.5 - Story</description>" captures " Story". If neither alternative
                    // follows the first inner tag, description stays empty.
                    Pattern pattern5 = Pattern.compile("<description><[^>]+>(?:IMDB PUANI:.*?-| -)(.*?)</description>",Pattern.DOTALL);
                    Matcher matcher5 = pattern5.matcher(descriptionmain);
                    while (matcher5.find())
                    {
                        // Any marker text or " - " separator left inside the captured text is
                        // removed.
                        description=Objects.requireNonNull(matcher5.group(1)).
                                replace("IMDB PUANI:", "").replace(" - ","");
                    }
                }catch (Exception e){
                    description="";
                }
                //---last check
                assert name != null;
                // An entry titled Sonraki sayfa gets a fixed icon and no description or score,
                // whatever its description contained.
                if(name.contains("Sonraki sayfa"))
                {
                    img_url="http://vod-portal.example/img/next2.png";
                    description="";
                    imdb="";
                }
                getModullist.setCattegory(cattegory);
                getModullist.setName(name);
                getModullist.setDescription(description);
                getModullist.setImdb(imdb);
                getModullist.setUrl(list_url);
                getModullist.setImage_url(img_url);
                // Entries are appended even when no title and url match was found, so such a
                // channel shows up with empty fields.
                MovieList.add(getModullist);
            }
            // Called once, after all channels are parsed, with the same list object the field
            // holds.
            setuprecyclerview(MovieList);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    //----------------------menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the same main menu resource whose ids onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        Intent myIntent;
        if(menuItem.getItemId()==R.id.menu_home){
            myIntent=new Intent(this, AnaSayfa.class);
            startActivity(myIntent);
        }
        if(menuItem.getItemId()==R.id.menu_filmlist){
            myIntent=new Intent(this, Getmodul.class);
            myIntent.putExtra("url", "http://vod-portal.example/10/index_film.php?");
            startActivity(myIntent);
        }
        if(menuItem.getItemId()==R.id.menu_yerlidizi){
            myIntent=new Intent(this, Getmodul.class);
            myIntent.putExtra("url", "http://vod-portal.example/10/index_dizi_tr.php?");
            startActivity(myIntent);
        }
        if(menuItem.getItemId()==R.id.menu_yabancidizi){
            myIntent=new Intent(this, Getmodul.class);
            myIntent.putExtra("url", "http://vod-portal.example/10/index_dizi_yab.php?");
            startActivity(myIntent);
        }
        if(menuItem.getItemId()==R.id.menu_iptv_tv){
            myIntent=new Intent(this, Getmodul.class);
            myIntent.putExtra("url", "http://vod-portal.example/10/index_tv.php?");
            startActivity(myIntent);
        }
        if(menuItem.getItemId()==R.id.menu_iptv_spor){
            myIntent=new Intent(this, Getmodul.class);
            myIntent.putExtra("url", "http://vod-portal.example/10/index_spor.php?");
            startActivity(myIntent);
        }
        if(menuItem.getItemId()==R.id.menu_tv){
            myIntent=new Intent(this, Getmodul.class);
            myIntent.putExtra("url", "http://vod-portal.example/10/tv_index.php?");
            startActivity(myIntent);
        }
        if(menuItem.getItemId()==R.id.menu_iptv_test){
            myIntent=new Intent(this, Getmodul.class);
            myIntent.putExtra("url", "http://vod-portal.example/prvt/index.php?");
            startActivity(myIntent);
        }
        if(menuItem.getItemId()==R.id.menu_ch){
            myIntent=new Intent(this, Mychannels.class);
            startActivity(myIntent);
        }
        if(menuItem.getItemId()==R.id.menu_fav){
            myIntent=new Intent(this, Favoriler.class);
            startActivity(myIntent);
        }
        if(menuItem.getItemId()==R.id.menu_lokal){
            myIntent=new Intent(this, GetLokal.class);
            startActivity(myIntent);
        }
        if(menuItem.getItemId()==R.id.menu_search){
            myIntent=new Intent(this, Search.class);
            startActivity(myIntent);
        }
        if(menuItem.getItemId()==R.id.menu_hakkinda){
            myIntent=new Intent(this, Getmodul.class);
            myIntent.putExtra("url", "http://vod-portal.example/10/12_info.php?");
            startActivity(myIntent);
        }
        if(menuItem.getItemId()==R.id.ayarlar){
            myIntent=new Intent(this, Ayarlar.class);
            startActivity(myIntent);
        }
        return true;
    }
    //---------------kontrol
    private void kontrol(){
        // The key saved under userKey in this preferences file is sent as the scrty query
        // parameter. When none is stored, it is sent empty.
        String mypreference = "mypref";
        SharedPreferences prefs = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        String userkey = prefs.getString("userKey", "");
        String web_url="http://vod-portal.example/stlkr.php?scrty="+userkey;
        StringRequest getRequest = new StringRequest(com.android.volley.Request.Method.GET, web_url,
                response -> {
                    try {
                        // Any response without the NoMoreTime marker, even an empty one, lets the
                        // local list load. With the marker, only a log line is written and the
                        // list stays empty. A network error is only logged.
                        if (response.contains("NoMoreTime")) {
                            //----nomoretime
                            Log.d("nooooooooooo","no");
                        }
                        else{//getlokal
                            getlokal();
                        }
                    } catch (Exception e) {e.printStackTrace();}
                },
                error -> Log.d("ERROR","error => "+error.toString()))
        {
            @Override
            public Map<String, String> getHeaders() {
                // These headers replace the request's default header map, so only the custom user
                // agent is added.
                Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "Mozilla/5.0 TURKvod-10");
                return params;
            }
        };
        queue.add(getRequest);
    }
    //setuprecyclerview
    private void setuprecyclerview(List<GetModullist> MovieList){
        // A new adapter and layout manager are created on each call; the adapter receives the
        // caller's list.
        GetModullistAdapter myadapter = new GetModullistAdapter(this,MovieList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(myadapter);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling before stopping means Volley delivers no pending response, so getlokal cannot
        // run after the screen is destroyed.
        queue.cancelAll(request -> true);
        queue.stop();
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only delegates to the default key handling.
        return super.dispatchKeyEvent(event);
    }
}
