/*
 * Turns a "url" extra into a browsable list or a player launch. A URL without the "TRModules@"
 * prefix is a portal index or playlist, which getmodul fetches and parses into rows. A prefixed
 * URL is a step token, and onCreate sends its embedded address to one step of a scraping chain:
 * get_categories, then get_films, get_parts, get_videos and finally get_link, which starts a
 * player activity instead of adding rows. Each step fetches one page with Volley, matches it
 * against regexes chosen by a site marker in the URL, appends rows to the shared MovieList, and
 * gives each row a token URL naming the next step. The host, link and pattern fields are written
 * at the start of a fetch and read again inside its asynchronous callback.
 */
package com.calbera.turkvod;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calbera.turkvod.adapter.GetModullistAdapter;
import com.calbera.turkvod.model.GetModullist;
import com.calbera.turkvod.parser.Fembed;
import com.calbera.turkvod.parser.Fileru;
import com.calbera.turkvod.parser.M3u8;
import com.calbera.turkvod.parser.Okru;
import com.calbera.turkvod.parser.PlayAtom;
import com.calbera.turkvod.parser.VidMoly;
import com.google.android.material.navigation.NavigationView;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance handles one step. onCreate picks a single fetch method from the url extra, and that
 * method's response callback fills and shows the list, so nothing is displayed until the network
 * answer arrives.
 */
public class Getmodul extends AppCompatActivity {
    /**
     * Initial socket timeout for every request here. With the retry policies below, Volley adds
     * timeout × 1.0 before its one retry, so the first attempt waits 20000 ms and the retry waits
     * 40000 ms.
     */
    private static final int MY_SOCKET_TIMEOUT_MS = 20000;
    private RecyclerView recyclerView;
    private RequestQueue queue;
    /**
     * Rows handed to the adapter. It is created empty in onCreate and is only ever appended to, so
     * every parse in one instance adds to the same list and each display call shows everything
     * gathered so far.
     */
    private List<GetModullist> MovieList;
    /**
     * host is recomputed from the URL at the start of each fetch method and read later in its
     * callback, where links beginning with "/" are prefixed with it. link keeps the last extracted
     * link. The pattern fields and sonraki hold the regex picked for the current site; sonraki
     * stays "" unless get_films assigned one.
     */
    String modul_url = "", cat_pattern = "", host = "", link = "", film_pattern_1 = "", sonraki = "", ilk_pattern = "", parts_pattern = "", videos_pattern = "";
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getlist);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must be created before any fetch starts, because every response callback appends to it.
        MovieList = new ArrayList<>();
        queue = Volley.newRequestQueue(this);
        recyclerView = findViewById(R.id.recyclerviewid);
        drawerLayout = findViewById(R.id.drawer);
        navigationView = findViewById(R.id.nav_menu);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toggle ties the toolbar's navigation button to the drawer. Calling syncState after
        // registering the listener makes the icon match the drawer's current open or closed state.
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // Each drawer entry maps to one target. List entries reopen this activity with a portal
        // index URL, and the others open separate screens. An id with no case leaves intent null,
        // so nothing starts, and the listener returns true in every case so the entry is treated
        // as handled.
        navigationView.setNavigationItemSelectedListener(item -> {
            Intent intent = null;
            switch (item.getItemId()) {
                case R.id.menu_home:
                    intent = new Intent(Getmodul.this, AnaSayfa.class);
                    break;
                case R.id.menu_filmlist:
                    intent = new Intent(Getmodul.this, Getmodul.class);
                    intent.putExtra("url", "http://vod-portal.example/10/index_film.php?");
                    break;
                case R.id.menu_yerlidizi:
                    intent = new Intent(Getmodul.this, Getmodul.class);
                    intent.putExtra("url", "http://vod-portal.example/10/index_dizi_tr.php?");
                    break;
                case R.id.menu_yabancidizi:
                    intent = new Intent(Getmodul.this, Getmodul.class);
                    intent.putExtra("url", "http://vod-portal.example/10/index_dizi_yab.php?");
                    break;
                case R.id.menu_iptv_tv:
                    intent = new Intent(Getmodul.this, Getmodul.class);
                    intent.putExtra("url", "http://vod-portal.example/10/index_tv.php?");
                    break;
                case R.id.menu_iptv_spor:
                    intent = new Intent(Getmodul.this, Getmodul.class);
                    intent.putExtra("url", "http://vod-portal.example/10/index_spor.php?");
                    break;
                case R.id.menu_tv:
                    intent = new Intent(Getmodul.this, Getmodul.class);
                    intent.putExtra("url", "http://vod-portal.example/10/tv_index.php?");
                    break;
                case R.id.menu_iptv_test:
                    intent = new Intent(Getmodul.this, Getmodul.class);
                    intent.putExtra("url", "http://vod-portal.example/prvt/index.php?");
                    break;
                case R.id.menu_search:
                    intent = new Intent(Getmodul.this, Search.class);
                    break;
                case R.id.menu_hakkinda:
                    intent = new Intent(Getmodul.this, Getmodul.class);
                    intent.putExtra("url", "http://vod-portal.example/10/12_info.php?");
                    break;
                case R.id.menu_ch:
                    intent = new Intent(Getmodul.this, Mychannels.class);
                    break;
                case R.id.menu_fav:
                    intent = new Intent(Getmodul.this, Favoriler.class);
                    break;
                case R.id.menu_lokal:
                    intent = new Intent(Getmodul.this, GetLokal.class);
                    break;
                case R.id.ayarlar:
                    intent = new Intent(Getmodul.this, Ayarlar.class);
                    break;

            }
            if (intent != null) {
                startActivity(intent);
            }
            return true;
        });

        // The url extra is required. Both the token check below and getmodul call methods on it
        // directly, so a launch without it fails here.
        String url = getIntent().getStringExtra("url");

        // Module URLs have the form TRModules@<url>@<step>@
        if (url.contains("TRModules@")) {
            // The step checks are separate ifs rather than else-ifs, so a URL holding two markers
            // would start two fetches. Each lazy pattern captures from the first "TRModules@" to
            // the first following marker, and the loop keeps the last match. For example,
            // "TRModules@<scheme>://<host>/x@start@" yields "<scheme>://<host>/x", which
            // get_categories then fetches.
            if (url.contains("@start@")) {
                Pattern r = Pattern.compile("TRModules@(.*?)@start@", Pattern.DOTALL);
                Matcher m = r.matcher(url);
                while (m.find()) {
                    modul_url = m.group(1);
                }
                get_categories(modul_url);
            }
            // get_categories produces @category@ tokens, and so do get_films' season and next-page
            // rows. Paging and season selection therefore come back to get_films.
            if (url.contains("@category@")) {
                Pattern r = Pattern.compile("TRModules@(.*?)@category@", Pattern.DOTALL);
                Matcher m = r.matcher(url);
                while (m.find()) {
                    modul_url = m.group(1);
                }
                get_films(modul_url);
            }
            // @film@ rows come from get_films' first and third site branches and lead to
            // get_parts, which lists the parts or episodes of one title.
            if (url.contains("@film@")) {
                Pattern r = Pattern.compile("TRModules@(.*?)@film@", Pattern.DOTALL);
                Matcher m = r.matcher(url);
                while (m.find()) {
                    modul_url = m.group(1);
                }
                get_parts(modul_url);
            }
            // @parts@ rows come from get_parts or directly from get_films' second site branch,
            // which skips the parts step. They lead to get_videos.
            if (url.contains("@parts@")) {
                Pattern r = Pattern.compile("TRModules@(.*?)@parts@", Pattern.DOTALL);
                Matcher m = r.matcher(url);
                while (m.find()) {
                    modul_url = m.group(1);
                }
                get_videos(modul_url);
            }
            // @video@ rows come only from get_videos' first site branch and go to get_link, which
            // opens a player instead of listing rows.
            if (url.contains("@video@")) {
                Pattern r = Pattern.compile("TRModules@(.*?)@video@", Pattern.DOTALL);
                Matcher m = r.matcher(url);
                while (m.find()) {
                    modul_url = m.group(1);
                }
                get_link(modul_url);
            }
            // Tokens built in get_videos' second site branch end with a single "@" instead of a
            // step marker, so this pattern stops at the first "@" after the prefix. The embedded
            // API URL must therefore contain no "@".
            if (url.contains("fullhdfilmizlesene_parse")) {
                Pattern r = Pattern.compile("TRModules@fullhdfilmizlesene_parse:(.*?)@", Pattern.DOTALL);
                Matcher m = r.matcher(url);
                while (m.find()) {
                    modul_url = m.group(1);
                }
                get_link(modul_url);
            }
        } else {
            // Without the token prefix the URL is a portal index or playlist, and its parameters
            // are completed inside getmodul.
            getmodul();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Mirrors the drawer handler for the toolbar's options menu, using independent ifs. It returns
     * true for every item, including ones it does not handle, so no selection is passed on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_home) {
            Intent intent = new Intent(Getmodul.this, AnaSayfa.class);
            startActivity(intent);
        }
        if (item.getItemId() == R.id.menu_filmlist) {
            Intent intent = new Intent(Getmodul.this, Getmodul.class);
            intent.putExtra("url", "http://vod-portal.example/10/index_film.php?");
            startActivity(intent);
        }
        if (item.getItemId() == R.id.menu_yerlidizi) {
            Intent intent = new Intent(Getmodul.this, Getmodul.class);
            intent.putExtra("url", "http://vod-portal.example/10/index_dizi_tr.php?");
            startActivity(intent);
        }
        if (item.getItemId() == R.id.menu_yabancidizi) {
            Intent intent = new Intent(Getmodul.this, Getmodul.class);
            intent.putExtra("url", "http://vod-portal.example/10/index_dizi_yab.php?");
            startActivity(intent);
        }
        if (item.getItemId() == R.id.menu_iptv_tv) {
            Intent intent = new Intent(Getmodul.this, Getmodul.class);
            intent.putExtra("url", "http://vod-portal.example/10/index_tv.php?");
            startActivity(intent);
        }
        if (item.getItemId() == R.id.menu_iptv_spor) {
            Intent intent = new Intent(Getmodul.this, Getmodul.class);
            intent.putExtra("url", "http://vod-portal.example/10/index_spor.php?");
            startActivity(intent);
        }

        if (item.getItemId() == R.id.menu_tv) {
            Intent intent = new Intent(Getmodul.this, Getmodul.class);
            intent.putExtra("url", "http://vod-portal.example/10/tv_index.php?");
            startActivity(intent);
        }
        if (item.getItemId() == R.id.menu_iptv_test) {
            Intent intent = new Intent(Getmodul.this, Getmodul.class);
            intent.putExtra("url", "http://vod-portal.example/prvt/index.php?");
            startActivity(intent);
        }
        if (item.getItemId() == R.id.menu_ch) {
            Intent intent = new Intent(Getmodul.this, Mychannels.class);
            startActivity(intent);
        }
        if (item.getItemId() == R.id.menu_fav) {
            Intent intent = new Intent(Getmodul.this, Favoriler.class);
            startActivity(intent);
        }
        if (item.getItemId() == R.id.menu_lokal) {
            Intent intent = new Intent(Getmodul.this, GetLokal.class);
            startActivity(intent);
        }
        if (item.getItemId() == R.id.menu_search) {
            Intent intent = new Intent(Getmodul.this, Search.class);
            startActivity(intent);
        }
        if (item.getItemId() == R.id.menu_hakkinda) {
            Intent intent = new Intent(Getmodul.this, Getmodul.class);
            intent.putExtra("url", "http://vod-portal.example/10/12_info.php?");
            startActivity(intent);
        }
        if (item.getItemId() == R.id.ayarlar) {
            Intent intent = new Intent(Getmodul.this, Ayarlar.class);
            startActivity(intent);
        }
        return true;
    }


    /**
     * Loads one portal list. A URL ending in ".m3u" or containing "type=m3u" is parsed as a
     * playlist of EXTINF entries. Any other URL gets the stored box id and key appended and is
     * parsed as channel XML. Both paths fill MovieList and show it from the response callback.
     */
    private void getmodul() {
        String userKey = "userKey", macKey = "macKey", mypreference = "mypref", user_key = "", mac_id = "";
        SharedPreferences sharedpreferences;
        // The id and key come from the private "mypref" preferences. When either is missing it
        // defaults to "", and the parameter is still appended with an empty value.
        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        user_key = sharedpreferences.getString(userKey, "");
        mac_id = sharedpreferences.getString(macKey, "");
        String url = getIntent().getStringExtra("url");
        // Playlist detection looks only at the URL text, never at the response content.
        if (url.endsWith(".m3u") || url.contains("type=m3u")) {
            // The queue's listeners are delivered on the main thread, which is why the callbacks
            // below can update the RecyclerView directly.
            StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                    response -> {
                        // Removing every backslash turns escaped sequences such as \/ and \" into
                        // plain characters so the patterns below can match them. It also removes
                        // any backslash that belongs to the content.
                        response = response.replace("\\", "");
                        try {
                            String name = "", list_url = "";
                            // An entry needs "#EXTINF:", a comma, the name, whitespace, then a URL
                            // starting with http and followed by whitespace. For "#EXTINF:-1
                            // group=x,News" on one line and "http…/s.m3u8" on the next, the name
                            // is "News". The lazy ".*?," stops at the first comma, so a comma
                            // inside the attributes moves where the name starts. A last URL with
                            // no whitespace after it is not captured.
                            Pattern r = Pattern.compile("#EXTINF:.*?,(.*?)\\s+(http.*?)\\s", Pattern.DOTALL);
                            Matcher m = r.matcher(response);
                            while (m.find()) {
                                name = m.group(1);
                                list_url = m.group(2);
                                GetModullist getcatlist = new GetModullist();
                                // Every playlist entry gets category code "5", the same code the
                                // XML path gives stream entries, with empty description, rating
                                // and image.
                                getcatlist.setCattegory("5");
                                getcatlist.setName(name);
                                getcatlist.setDescription("");
                                getcatlist.setImdb("");
                                getcatlist.setUrl(list_url);
                                getcatlist.setImage_url("");
                                MovieList.add(getcatlist);
                            }
                            // Display runs once after all entries are parsed. If an exception
                            // occurs, nothing is shown for this response.
                            setuprecyclerview(MovieList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Log.e("onErrorResponse", error.toString())) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    String user_agent = "Mozilla/5.0 TURKvod-10";
                    params.put("User-Agent", user_agent);
                    return params;
                }
            };
            // One retry. Volley grows the timeout by timeout × 1.0, so the attempts wait 20 s and
            // then 40 s. If both fail, the only result is the error listener's log line and the
            // list stays empty.
            getRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(getRequest);
        } else {
            // Appends the id and key with "&". The replace handles an index URL that ends in "php"
            // with no "?": "<path>.php" becomes "<path>.php&box_mac=M&key=K" and is then rewritten
            // to "<path>.php?box_mac=M&key=K". Menu URLs already end in "php?" and are left as
            // "php?&box_mac=…".
            String Xml_url = url + "&box_mac=" + mac_id + "&key=" + user_key;
            Xml_url = Xml_url.replace("php&box_mac", "php?box_mac");
            StringRequest getRequest = new StringRequest(Request.Method.GET, Xml_url,
                    response -> {
                        // These locals are declared once per response and start empty again for
                        // each channel, so a field a channel does not assign stays empty.
                        String cattegory = "", name = "", description = "", imdb = "", img_url = "", list_url = "", descriptionmain = "";
                        Log.d("timeeeeeeeeeee", url);
                        response = response.replace("\\", "");
                        try {
                            // Each <channel> block is handled separately. CDATA markers are
                            // removed first so the enclosed markup can be matched as plain text.
                            Pattern r = Pattern.compile("<channel>([\\s\\S]*?)</channel>", Pattern.DOTALL);
                            Matcher m = r.matcher(response);
                            while (m.find()) {
                                GetModullist getModullist = new GetModullist();
                                cattegory = ""; name = ""; description = ""; imdb = ""; img_url = ""; list_url = ""; descriptionmain = "";
                                String c = m.group(1).replace("<![CDATA[", "").replace("]]>", "");
                                // Captures the title, the whole description element including its
                                // tags, and the stream_url or playlist_url content, with anything
                                // allowed in between. If a block has several such triples, the
                                // last one wins. If it has none, the three values stay empty.
                                Pattern pattern = Pattern.compile("<title>(.*?)</title>(?:|\\s+|[\\s\\S]*?)(<description>.*?</description>)(?:|\\s+|[\\s\\S]*?)<(?:stream_url|playlist_url)>(.*?)</(?:stream_url|playlist_url)>", Pattern.DOTALL);
                                Matcher matcher = pattern.matcher(c);
                                while (matcher.find()) {
                                    name = matcher.group(1);
                                    descriptionmain = matcher.group(2);
                                    list_url = matcher.group(3);
                                }
                                assert list_url != null;
                                // The checks run in this order, and later ones override earlier
                                // ones. The "tur=" letters k, l, f and s give 1 to 4, and a search
                                // path gives 3. An "s" entry from the tv module moves from 4 to 3.
                                // Any block mentioning stream_url, or a URL containing "stlkr::",
                                // ends as 5.
                                if (list_url.contains("tur=k")) {
                                    cattegory = "1";
                                }
                                if (list_url.contains("tur=l")) {
                                    cattegory = "2";
                                }
                                if (list_url.contains("tur=f")) {
                                    cattegory = "3";
                                }
                                if (list_url.contains("tur=s")) {
                                    cattegory = "4";
                                }
                                if (list_url.contains("/aramalar/")) {
                                    cattegory = "3";
                                }
                                if (list_url.contains("tur=s") && list_url.contains("tv_modul")){
                                    cattegory = "3";
                                }
                                if (c.contains("stream_url") || list_url.contains("stlkr::")) {
                                    cattegory = "5";
                                }
                                assert descriptionmain != null;
                                // The image is the last quoted img src inside the description.
                                // Single and double quotes are both accepted.
                                if (descriptionmain.contains("img src=")) {
                                    pattern = Pattern.compile("img src=[\"'](.*?)[\"']");
                                    matcher = pattern.matcher(descriptionmain);
                                    while (matcher.find()) {
                                        img_url = matcher.group(1);
                                    }
                                }
                                // The rating is the text between "IMDB PUANI:" and the next "-",
                                // spaces included.
                                if (descriptionmain.contains("IMDB PUANI")) {
                                    pattern = Pattern.compile("IMDB PUANI:(.*?)-", Pattern.DOTALL);
                                    matcher = pattern.matcher(descriptionmain);
                                    while (matcher.find()) {
                                        imdb = matcher.group(1);
                                    }
                                }
                                try {
                                    // Needs a tag directly after <description>. Trace:
                                    // "<description><img src='i.jpg'>IMDB PUANI: 7.1 -
                                    // Plot</description>" gives image "i.jpg", rating " 7.1 " and
                                    // description " Plot". A description without a leading tag
                                    // does not match, so the description stays empty.
                                    pattern = Pattern.compile("<description><[^>]+>(?:IMDB PUANI:.*?-| -)(.*?)</description>", Pattern.DOTALL);
                                    matcher = pattern.matcher(descriptionmain);
                                    while (matcher.find()) {
                                        description = matcher.group(1).replace("IMDB PUANI:", "").replace(" - ", "");
                                    }
                                } catch (Exception e) {
                                    description = "";
                                }
                                assert name != null;
                                // A next-page row gets the fixed next icon and loses any
                                // description or rating.
                                if (name.contains("Sonraki sayfa")) {
                                    img_url = "http://vod-portal.example/img/next2.png";
                                    description = "";
                                    imdb = "";
                                }
                                getModullist.setCattegory(cattegory);
                                getModullist.setName(name);
                                getModullist.setDescription(description);
                                getModullist.setImdb(imdb);
                                getModullist.setUrl(list_url);
                                getModullist.setImage_url(img_url);
                                MovieList.add(getModullist);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Returning here skips the search row and the display call, so a
                            // response that throws partway through is never shown, not even
                            // partially.
                            return;
                        }
                        try {
                            // Search result pages, where the request URL contains "/aramalar/",
                            // always get a trailing next-page row. When no next_page_url tag
                            // matches, that row's URL is empty.
                            if (url.contains("/aramalar/")) {
                                String next_url = "";
                                Pattern pattern = Pattern.compile("<next_page_url text=\"Sonraki\"><!\\[CDATA\\[(.*?)]]></next_page_url", Pattern.DOTALL);
                                Matcher matcher = pattern.matcher(response);
                                while (matcher.find()) {
                                    next_url = matcher.group(1);
                                }
                                GetModullist getModullist = new GetModullist();
                                getModullist.setCattegory("3");
                                getModullist.setName("Sonraki Sayfa");
                                getModullist.setDescription("");
                                getModullist.setImdb("");
                                getModullist.setUrl(next_url);
                                getModullist.setImage_url("http://vod-portal.example/img/next2.png");
                                MovieList.add(getModullist);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // The list is shown whether or not the search row was added, because
                            // that block catches its own exceptions.
                            setuprecyclerview(MovieList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Log.e("onErrorResponse", error.toString())) {
                // Portal and playlist requests send only the app's own User-Agent. The scraping
                // steps below send browser-like headers instead.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    String user_agent = "Mozilla/5.0 TURKvod-10";
                    params.put("User-Agent", user_agent);
                    return params;
                }
            };
            getRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(getRequest);
        }

    }

    private void get_categories(String modul_url) {
        // Takes the scheme and host. Trace: for "<scheme>://<host>/a/b", the lazy part stops at
        // the first "/" after the host, giving "<scheme>://<host>". Later finds would only match
        // another "http" inside the URL, and the last match wins.
        Pattern r = Pattern.compile("(https?://.*?)(?:/|$)", Pattern.DOTALL);
        Matcher m = r.matcher(modul_url);
        while (m.find()) {
            host = m.group(1);
        }
        StringRequest getRequest = new StringRequest(Request.Method.GET, modul_url,
                response -> {
                    response = response.replace("\\", "");
                    try {
                        // Only URLs containing one of the three site markers get a pattern. For
                        // any other URL, cat_pattern stays "", which compiles to a pattern with no
                        // groups. group(1) then throws after the first row has been added, and the
                        // catch skips the display.
                        if (modul_url.contains("720pizle")) {
                            cat_pattern = "class=\"oval\">(?:|\\s+)<a href=\"([^\"]+)\" title=\"([^\"]+)\"";
                        }
                        if (modul_url.contains("fullhdfilmizlesene")) {
                            cat_pattern = "<li><a href=\"(https?://www.fullhdfilmizlesene[^/]+/(?:filmizle|yil)[^\"]+)\"[^>]+>([^<]+)</a></li>";
                        }
                        if (modul_url.contains("dizibox")) {
                            cat_pattern = "href=\"(https?://www.dizibox[^/]+/diziler/[^\"]+)\"(?:|[^<]+)><[^<]+></i>([^<]+)</a>";
                            // For the third site the "latest" row targets host plus the
                            // all-episodes path, so get_films opens it as a listing page rather
                            // than a series page.
                            host = host + "/tum-bolumler/";
                        }
                        // Added before any category match, so this row is always first.
                        GetModullist enson = new GetModullist();
                        enson.setUrl("TRModules@" + host + "@category@");
                        enson.setName("EN SON EKLENENLER");
                        enson.setCattegory("1");
                        MovieList.add(enson);
                        Pattern r1 = Pattern.compile(cat_pattern, Pattern.DOTALL);
                        Matcher m1 = r1.matcher(response);
                        while (m1.find()) {
                            GetModullist getcatlist = new GetModullist();
                            String total = m1.group(1);
                            link = total;
                            assert total != null;
                            // Relative links are made absolute with host. For example,
                            // "/kategori/x" with host "<scheme>://<host>" becomes
                            // "<scheme>://<host>/kategori/x" and is wrapped as
                            // "TRModules@…@category@".
                            if (total.startsWith("/")) {
                                total = host + link;
                            }
                            getcatlist.setUrl("TRModules@" + total + "@category@");
                            getcatlist.setName(m1.group(2).toUpperCase());
                            getcatlist.setCattegory("1");
                            MovieList.add(getcatlist);
                        }
                        setuprecyclerview(MovieList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> Log.e("onErrorResponse", error.toString())) {
            // Scraping requests send the requested URL as Referer, a generic browser User-Agent,
            // and Accept-Language with Turkish first.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                String user_agent = "Mozilla/5.0";
                params.put("Accept", "*/*");
                params.put("Referer", modul_url);
                params.put("User-Agent", user_agent);
                params.put("Accept-Language", "tr-TR,tr;q=0.8,en-US;q=0.5,en;q=0.3");
                return params;
            }
        };
        getRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(getRequest);
    }

    private void get_films(String modul_url) {
        Pattern r = Pattern.compile("(https?://.*?)(?:/|$)", Pattern.DOTALL);
        Matcher m = r.matcher(modul_url);
        while (m.find()) {
            host = m.group(1);
        }
        StringRequest getRequest = new StringRequest(Request.Method.GET, modul_url,
                response -> {
                    response = response.replace("\\", "");
                    try {
                        if (modul_url.contains("720pizle")) {
                            // Groups are link, title, then poster image. Rows go to get_parts.
                            film_pattern_1 = "<div class=\"film-kategori-resim\">(?:\\s+|)<a href=\"([^\"]+)\" title=\"([^\"]+)\">(?:\\s+|)<img src=\"([^\"]+)\"";
                            sonraki = "href=\"([^\"]+)\"(?: title=\"|>)Sonraki";
                            Pattern r1 = Pattern.compile(film_pattern_1, Pattern.DOTALL);
                            Matcher m1 = r1.matcher(response);
                            while (m1.find()) {
                                GetModullist getcatlist = new GetModullist();
                                String total = m1.group(1);
                                link = total;
                                assert total != null;
                                if (total.startsWith("/")) {
                                    total = host + link;
                                }
                                getcatlist.setUrl("TRModules@" + total + "@film@");
                                getcatlist.setName(m1.group(2).toUpperCase());
                                getcatlist.setImage_url(m1.group(3));
                                getcatlist.setCattegory("3");
                                MovieList.add(getcatlist);
                            }
                        }
                        if (modul_url.contains("fullhdfilmizlesene")) {
                            // Groups here are image, title, link and rating, in that order, so the
                            // URL comes from group 3. Rows go straight to @parts@, skipping
                            // get_parts.
                            film_pattern_1 = "<li>(?:|\\s+)<img (?:|src=\"[^\"]+\" data-)src=\"([^\"]+)\" alt=\"([^\"]+)\" width=\"[^\"]+\" height=\"[^\"]+\" class=\"afis[\\s\\S]*?<a href=\"([^\"]+)\"[\\s\\S]*?<span>IMDB([^<]+)</span>";
                            sonraki = "class='ileri'><a href='([^']+)'";
                            Pattern r1 = Pattern.compile(film_pattern_1, Pattern.DOTALL);
                            Matcher m1 = r1.matcher(response);
                            while (m1.find()) {
                                GetModullist getcatlist = new GetModullist();
                                String total = m1.group(3);
                                link = total;
                                assert total != null;
                                if (total.startsWith("/")) {
                                    total = host + link;
                                }
                                getcatlist.setUrl("TRModules@" + total + "@parts@");
                                getcatlist.setName(m1.group(2).toUpperCase());
                                getcatlist.setImage_url(m1.group(1));
                                getcatlist.setCattegory("3");
                                getcatlist.setImdb(m1.group(4));
                                MovieList.add(getcatlist);
                            }
                        }
                        if (modul_url.contains("dizibox")) {
                            // A series page lists season buttons and episode links. Season buttons
                            // become @category@ rows that reopen this method with the season URL,
                            // and episode links become @film@ rows.
                            if (modul_url.contains("/diziler/") || modul_url.contains("/dizi/")) {
                                Pattern r2 = Pattern.compile("<a href='([^']+)' class='btn btn-s btn-default-light '>([^<]+)</a>", Pattern.DOTALL);
                                Matcher m2 = r2.matcher(response);
                                while (m2.find()) {
                                    GetModullist getcatlist = new GetModullist();
                                    String total = m2.group(1);
                                    link = total;
                                    assert total != null;
                                    if (total.startsWith("/")) {
                                        total = host + link;
                                    }
                                    getcatlist.setUrl("TRModules@" + total + "@category@");
                                    getcatlist.setName(m2.group(2).toUpperCase());
                                    getcatlist.setCattegory("2");
                                    MovieList.add(getcatlist);
                                }
                                film_pattern_1 = "href=\"(https?://www.dizibox[^\"]+)\" class=\"season-episode[^>]+>([^<]+)</a>";
                                r2 = Pattern.compile(film_pattern_1, Pattern.DOTALL);
                                m2 = r2.matcher(response);
                                while (m2.find()) {
                                    GetModullist getcatlist = new GetModullist();
                                    String total = m2.group(1);
                                    link = total;
                                    assert total != null;
                                    if (total.startsWith("/")) {
                                        total = host + link;
                                    }
                                    getcatlist.setUrl("TRModules@" + total + "@film@");
                                    getcatlist.setName(m2.group(2).toUpperCase());
                                    getcatlist.setCattegory("4");
                                    MovieList.add(getcatlist);
                                }
                            } else {
                                // Any other page from the third site is treated as a grid of
                                // episode cards. Groups are link, image and title, and each card
                                // becomes a @film@ row.
                                film_pattern_1 = "<article class=\"article-episode-card pull-left grid-five[\\s\\S]*?href=\"(https?://www.dizibox[^/]+/[^\"]+)\" class='figure-link' title=\"\">\\s+<img src='([^']+)' alt='([^']+)'";
                                Pattern r2 = Pattern.compile(film_pattern_1, Pattern.DOTALL);
                                Matcher m2 = r2.matcher(response);
                                while (m2.find()) {
                                    GetModullist getcatlist = new GetModullist();
                                    String total = m2.group(1);
                                    link = total;
                                    assert total != null;
                                    if (total.startsWith("/")) {
                                        total = host + link;
                                    }
                                    getcatlist.setUrl("TRModules@" + total + "@film@");
                                    getcatlist.setName(m2.group(3).toUpperCase());
                                    getcatlist.setImage_url(m2.group(2));
                                    getcatlist.setCattegory("3");
                                    MovieList.add(getcatlist);
                                }
                            }
                            // Assigned after the third site's rows so it applies to both its
                            // series and listing pages.
                            sonraki = "href=[\"']([^\"']+)[\"'] class=[\"']next[\"']>";
                        }
                        // sonraki is "" only when no site branch ran in this instance. Every match
                        // adds its own next-page row pointing back to @category@, so a page whose
                        // pattern matches twice shows two such rows.
                        if (!sonraki.equals("")) {
                            Pattern r3 = Pattern.compile(sonraki, Pattern.DOTALL);
                            Matcher m3 = r3.matcher(response);
                            while (m3.find()) {
                                GetModullist getcatlist = new GetModullist();
                                String total = m3.group(1);
                                link = total;
                                assert total != null;
                                if (total.startsWith("/")) {
                                    total = host + link;
                                }
                                getcatlist.setUrl("TRModules@" + total + "@category@");
                                getcatlist.setName(">> Sonraki sayfa >>");
                                getcatlist.setImage_url("http://vod-portal.example/img/next2.png");
                                getcatlist.setCattegory("3");
                                MovieList.add(getcatlist);
                            }
                        }
                        setuprecyclerview(MovieList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                },
                error -> Log.e("onErrorResponse", error.toString())) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                String user_agent = "Mozilla/5.0";
                params.put("Accept", "*/*");
                params.put("Referer", modul_url);
                params.put("User-Agent", user_agent);
                params.put("Accept-Language", "tr-TR,tr;q=0.8,en-US;q=0.5,en;q=0.3");
                return params;
            }
        };
        getRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(getRequest);
    }

    /**
     * Lists the parts of one title. Its host pattern needs a "/" after the host, so a bare
     * "<scheme>://<host>" leaves host at its previous value, which is "" in a fresh instance.
     */
    private void get_parts(String modul_url) {
        Pattern r = Pattern.compile("(https?://[^/]+)/", Pattern.DOTALL);
        Matcher m = r.matcher(modul_url);
        while (m.find()) {
            host = m.group(1);
        }
        StringRequest getRequest = new StringRequest(Request.Method.GET, modul_url,
                response -> {
                    response = response.replace("\\", "");
                    try {
                        if (modul_url.contains("720pizle")) {
                            // Part links are named after the path segment that follows "/izle/"
                            // and become @parts@ rows. Embedded player links become direct rows
                            // with code "5" and no token, rewritten from embed form to watch form.
                            // Their name is the uppercased service word captured in group 2.
                            ilk_pattern = "(https://www.(youtube).com/embed/.*?)[\"'?]";
                            parts_pattern = "<a href=\"((?:https://720pizle[^/]+|)/izle/([^/]+)/[^\"]+)\"";
                            Pattern r2 = Pattern.compile(parts_pattern, Pattern.DOTALL);
                            Matcher m2 = r2.matcher(response);
                            while (m2.find()) {
                                GetModullist getcatlist = new GetModullist();
                                String total = m2.group(1);
                                link = total;
                                assert total != null;
                                if (total.startsWith("/")) {
                                    total = host + link;
                                }
                                getcatlist.setUrl("TRModules@" + total + "@parts@");
                                getcatlist.setName(m2.group(2).toUpperCase());
                                getcatlist.setCattegory("4");
                                MovieList.add(getcatlist);
                            }
                            Pattern r1 = Pattern.compile(ilk_pattern, Pattern.DOTALL);
                            Matcher m1 = r1.matcher(response);
                            while (m1.find()) {
                                GetModullist getcatlist = new GetModullist();
                                String total = m1.group(1);
                                link = total;
                                assert total != null;
                                if (total.startsWith("/")) {
                                    total = host + link;
                                }
                                if (total.contains("youtube")) {
                                    total = total.replace("embed/", "watch?v=");
                                }
                                getcatlist.setUrl(total);
                                getcatlist.setName(m1.group(2).toUpperCase());
                                getcatlist.setCattegory("5");
                                MovieList.add(getcatlist);
                            }
                        }
                        if (modul_url.contains("dizibox")) {
                            // The option marked selected is the current part. Its row points back
                            // at this same page, now as a @parts@ token, so choosing it lists this
                            // page's videos.
                            parts_pattern = "selected='selected'>([^<]+)<";
                            Pattern r2 = Pattern.compile(parts_pattern, Pattern.DOTALL);
                            Matcher m2 = r2.matcher(response);
                            while (m2.find()) {
                                GetModullist getcatlist = new GetModullist();
                                getcatlist.setUrl("TRModules@" + modul_url + "@parts@");
                                getcatlist.setName(m2.group(1).toUpperCase());
                                getcatlist.setCattegory("4");
                                MovieList.add(getcatlist);
                            }
                            // Every option value becomes a @parts@ row, which means the selected
                            // option can appear a second time. An empty value gives a token with
                            // an empty address.
                            parts_pattern = "<option value='([^<\']*)'>([^<]+)</option>";
                            r2 = Pattern.compile(parts_pattern, Pattern.DOTALL);
                            m2 = r2.matcher(response);
                            while (m2.find()) {
                                GetModullist getcatlist = new GetModullist();
                                String total = m2.group(1);
                                link = total;
                                assert total != null;
                                if (total.startsWith("/")) {
                                    total = host + link;
                                }
                                getcatlist.setUrl("TRModules@" + total + "@parts@");
                                getcatlist.setName(m2.group(2).toUpperCase());
                                getcatlist.setCattegory("4");
                                MovieList.add(getcatlist);
                            }
                        }
                        setuprecyclerview(MovieList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> Log.e("onErrorResponse", error.toString())) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                String user_agent = "Mozilla/5.0";
                params.put("Accept", "*/*");
                params.put("Referer", modul_url);
                params.put("User-Agent", user_agent);
                params.put("Accept-Language", "tr-TR,tr;q=0.8,en-US;q=0.5,en;q=0.3");
                return params;
            }
        };
        getRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(getRequest);
    }

    private void get_videos(String modul_url) {
        Pattern r = Pattern.compile("(https?://[^/]+)/", Pattern.DOTALL);
        Matcher m = r.matcher(modul_url);
        while (m.find()) {
            host = m.group(1);
        }
        StringRequest getRequest = new StringRequest(Request.Method.GET, modul_url,
                response -> {
                    response = response.replace("\\", "");
                    try {
                        if (modul_url.contains("720pizle")) {
                            // Source links must be absolute on the site's own domain. The name is
                            // the single non-blank word before the closing tag.
                            videos_pattern = "<a href=\"(https://720pizle[^/]+/izle[^\"]+)\" class=\"text-small\">\\s+(\\S+)\\s+<";
                            Pattern r1 = Pattern.compile(videos_pattern, Pattern.DOTALL);
                            Matcher m1 = r1.matcher(response);
                            while (m1.find()) {
                                GetModullist getcatlist = new GetModullist();
                                String total = m1.group(1);
                                link = total;
                                assert total != null;
                                if (total.startsWith("/")) {
                                    total = host + link;
                                }
                                getcatlist.setUrl("TRModules@" + total + "@video@");
                                getcatlist.setName(m1.group(2).toUpperCase());
                                getcatlist.setCattegory("4");
                                MovieList.add(getcatlist);
                            }
                        }
                        if (modul_url.contains("fullhdfilmizlesene")) {
                            // Reads JSON-like player data. The groups are vidid, name, display
                            // name and the digit after "tx".
                            videos_pattern = "\"vidid\":\"([^\"]+)\",\"name\":\"([^\"]+)\",\"nameTxt\":\"([^\"]+)\".*?\"tx\":(\\d),";
                            Pattern r1 = Pattern.compile(videos_pattern, Pattern.DOTALL);
                            Matcher m1 = r1.matcher(response);
                            while (m1.find()) {
                                GetModullist getcatlist = new GetModullist();
                                // When tx is exactly "2", two rows are produced. The tr row
                                // is added inside this branch, and the en row is added by the
                                // shared add below. Otherwise a single row without a language
                                // parameter is added.
                                if (Objects.equals(m1.group(4), "2")) {
                                    getcatlist.setUrl("TRModules@fullhdfilmizlesene_parse:https://www.fullhdfilmizlesene.com/player/api.php?id=" + m1.group(1) + "&type=t&name=" + m1.group(2) + "&get=video&pno=tr&format=json&ssl=true@");
                                    getcatlist.setName(m1.group(3).toUpperCase() + " - TR");
                                    getcatlist.setCattegory("4");
                                    MovieList.add(getcatlist);
                                    getcatlist = new GetModullist();
                                    getcatlist.setUrl("TRModules@fullhdfilmizlesene_parse:https://www.fullhdfilmizlesene.com/player/api.php?id=" + m1.group(1) + "&type=t&name=" + m1.group(2) + "&get=video&pno=en&format=json&ssl=true@");
                                    getcatlist.setName(m1.group(3).toUpperCase() + " - EN");
                                } else {
                                    getcatlist.setUrl("TRModules@fullhdfilmizlesene_parse:https://www.fullhdfilmizlesene.com/player/api.php?id=" + m1.group(1) + "&type=t&name=" + m1.group(2) + "&get=video&format=json&ssl=true@");
                                    getcatlist.setName(m1.group(3).toUpperCase());
                                }
                                getcatlist.setCattegory("4");
                                MovieList.add(getcatlist);
                            }
                        }
                        if (modul_url.contains("dizibox")) {
                            // Each player URL is handed to get_link at once instead of becoming a
                            // row, so every match starts its own request and may open its own
                            // player.
                            videos_pattern = "(https://www.dizibox[^/]+/player/[^\"]+)\"";
                            Pattern r1 = Pattern.compile(videos_pattern, Pattern.DOTALL);
                            Matcher m1 = r1.matcher(response);
                            while (m1.find()) {
                                link = m1.group(1);
                                get_link(link);
                            }
                        }
                        // For the third site this usually shows an unchanged list, since that
                        // branch adds no rows.
                        setuprecyclerview(MovieList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> Log.e("onErrorResponse", error.toString())) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                String user_agent = "Mozilla/5.0";
                params.put("Accept", "*/*");
                params.put("Referer", modul_url);
                params.put("User-Agent", user_agent);
                // This fixed cookie is sent only on third-site requests made from this method.
                // get_link's requests do not send it.
                if (modul_url.contains("dizibox")) {
                    params.put("Cookie", "dbxu=1603371662338;");
                }
                params.put("Accept-Language", "tr-TR,tr;q=0.8,en-US;q=0.5,en;q=0.3");
                return params;
            }
        };
        getRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(getRequest);
    }

    /**
     * Resolves a player page to a stream URL and starts the matching player activity with it in
     * the "url" extra. It adds no rows and never calls setuprecyclerview.
     */
    private void get_link(String modul_url) {
        Pattern r = Pattern.compile("(https?://[^/]+)/", Pattern.DOTALL);
        Matcher m = r.matcher(modul_url);
        while (m.find()) {
            host = m.group(1);
        }
        StringRequest getRequest = new StringRequest(Request.Method.GET, modul_url,
                response -> {
                    response = response.replace("\\", "");
                    try {
                        if (modul_url.contains("720pizle")) {
                            // The last vcdn id on the page becomes an API source URL for the
                            // Fembed activity. If nothing matches, link keeps its previous value
                            // and is still passed on.
                            if (modul_url.contains("fembed")) {
                                videos_pattern = "vcdn.io/v/(\\S+)[\"']";
                                Pattern r1 = Pattern.compile(videos_pattern, Pattern.DOTALL);
                                Matcher m1 = r1.matcher(response);
                                while (m1.find()) {
                                    link = "https://www.fembed.net/api/source/" + m1.group(1);
                                }
                                Intent intent = new Intent(Getmodul.this, Fembed.class);
                                intent.putExtra("url", link);
                                startActivity(intent);
                            }
                            // Builds "dizillalink::https:" + the protocol-relative iframe path +
                            // "::" + this page's URL, and hands it to Fileru.
                            if (modul_url.contains("=pub")) {
                                videos_pattern = "(//[^/]+/iframe.php.*?)[\"']";
                                Pattern r1 = Pattern.compile(videos_pattern, Pattern.DOTALL);
                                Matcher m1 = r1.matcher(response);
                                while (m1.find()) {
                                    link = "dizillalink::https:" + m1.group(1) + "::" + modul_url;
                                }
                                Intent intent = new Intent(Getmodul.this, Fileru.class);
                                intent.putExtra("url", link);
                                startActivity(intent);
                            }
                        }
                        if (modul_url.contains("fullhdfilmizlesene")) {
                            // Uses the last quoted src attribute on the page. A link containing
                            // "vidmoly" is made absolute by adding "https:" when it starts with
                            // "//" and goes to VidMoly. Anything else goes unchanged to PlayAtom.
                            videos_pattern = "src=[\"'](.*?)[\"']";
                            Pattern r1 = Pattern.compile(videos_pattern, Pattern.DOTALL);
                            Matcher m1 = r1.matcher(response);
                            while (m1.find()) {
                                link = m1.group(1);
                            }
                            if (link.contains("vidmoly")) {
                                if (link.startsWith("//")) {
                                    link = "https:" + link;
                                }
                                Intent intent = new Intent(Getmodul.this, VidMoly.class);
                                intent.putExtra("url", link);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(Getmodul.this, PlayAtom.class);
                                intent.putExtra("url", link);
                                startActivity(intent);
                            }
                        }
                        // Checks this request's URL, not the field link: get_videos may have
                        // started several of these requests, and link holds only the last one.
                        if (modul_url.contains("dizibox")) {
                            Log.d("resssssssssssssss", response);
                            if (modul_url.contains("v=aHR")) {
                                String linko = "";
                                // Takes everything after "php?v=" up to the end, Base64-decodes it
                                // as UTF-8, rewrites the video path to the embed form, and passes
                                // the result to Okru.
                                videos_pattern = "php\\?v=(.*?)$";
                                Pattern r1 = Pattern.compile(videos_pattern, Pattern.DOTALL);
                                Matcher m1 = r1.matcher(modul_url);
                                while (m1.find()) {
                                    linko = m1.group(1);
                                }
                                byte[] data = Base64.decode(linko, Base64.DEFAULT);
                                String strlink = new String(data, StandardCharsets.UTF_8);
                                strlink = strlink.replace("ok.ru/video/", "odnoklassniki.ru/videoembed/");
                                Intent intent = new Intent(Getmodul.this, Okru.class);
                                intent.putExtra("url", strlink);
                                startActivity(intent);
                            } else if (response.contains("atob(unescape")) {
                                // Takes the string the page passes to atob(unescape(…)),
                                // URL-decodes and then Base64-decodes it the same way those two
                                // calls would, and uses the iframe src in the decoded markup as
                                // VidMoly's URL.
                                videos_pattern = "atob\\(unescape\\(\"([^\"]+)\"";
                                Pattern r1 = Pattern.compile(videos_pattern, Pattern.DOTALL);
                                Matcher m1 = r1.matcher(response);
                                while (m1.find()) {
                                    link = m1.group(1);
                                }
                                String ppp = URLDecoder.decode(link, String.valueOf(StandardCharsets.UTF_8));
                                byte[] data = Base64.decode(ppp, Base64.DEFAULT);
                                String strlink = new String(data, StandardCharsets.UTF_8);
                                videos_pattern = "<iframe src=\"([^\"]+)\"";
                                r1 = Pattern.compile(videos_pattern, Pattern.DOTALL);
                                m1 = r1.matcher(strlink);
                                while (m1.find()) {
                                    link = m1.group(1);
                                }
                                Intent intent = new Intent(Getmodul.this, VidMoly.class);
                                intent.putExtra("url", link);
                                startActivity(intent);
                            } else if (response.contains("indifiles")) {
                                // Pages containing "indifiles" carry the stream in a file:"…"
                                // field, and the last such value goes to M3u8.
                                videos_pattern = "file:\"([^\"]+)\"";
                                Pattern r1 = Pattern.compile(videos_pattern, Pattern.DOTALL);
                                Matcher m1 = r1.matcher(response);
                                while (m1.find()) {
                                    link = m1.group(1);
                                }
                                Intent intent = new Intent(Getmodul.this, M3u8.class);
                                intent.putExtra("url", link);
                                startActivity(intent);
                            } else {
                                // Fallback: the last iframe src. Only a "molystream" link opens
                                // anything. It gets "https:" if protocol-relative, "ydx" replaced
                                // by "dbx", and "/sheila" appended before going to M3u8. Any other
                                // link opens nothing.
                                videos_pattern = "<iframe src=\"([^\"]+)\"";
                                Pattern r1 = Pattern.compile(videos_pattern, Pattern.DOTALL);
                                Matcher m1 = r1.matcher(response);
                                while (m1.find()) {
                                    link = m1.group(1);
                                }
                                if (link.contains("molystream")){
                                    if (link.startsWith("//")) {
                                        link = "https:" + link;
                                    }
                                    link = link.replace("ydx", "dbx") + "/sheila";
                                    Intent intent = new Intent(Getmodul.this, M3u8.class);
                                    intent.putExtra("url", link);
                                    startActivity(intent);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any parsing or decoding failure is only printed, and no player starts.
                        e.printStackTrace();
                    }
                },
                error -> Log.e("onErrorResponse", error.toString())) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                String user_agent = "Mozilla/5.0";
                params.put("Accept", "*/*");
                params.put("Referer", modul_url);
                params.put("User-Agent", user_agent);
                params.put("Accept-Language", "tr-TR,tr;q=0.8,en-US;q=0.5,en;q=0.3");
                return params;
            }
        };
        getRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(getRequest);
    }

    /**
     * Builds a new adapter and layout manager over the shared list on every call. Each parse step
     * therefore redraws all accumulated rows instead of notifying the existing adapter of changes.
     */
    private void setuprecyclerview(List<GetModullist> MovieList) {
        GetModullistAdapter myadapter = new GetModullistAdapter(this, MovieList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(myadapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        queue.cancelAll(request -> true);
        queue.stop();
    }

    /**
     * Adds no key handling of its own. Every event goes through the default activity dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
}
