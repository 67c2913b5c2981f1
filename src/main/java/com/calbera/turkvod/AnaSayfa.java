/*
 * Main screen activity that loads a list of categories from RetrofitClient and shows them in a
 * vertical RecyclerView through MainRecyclerAdapter, while a drawer and an options menu open the
 * other screens. onCreate sets up the toolbar, the drawer toggle and the navigation listener,
 * loads category 1, and then registers a tab listener that maps tab positions to category ids 1 to
 * 3. Each tab change first scrolls back to the top and expands the app bar, then starts a new
 * request whose result replaces the recycler's adapter. The drawer and the options menu handle the
 * same item ids and open the same destinations, several of them Getmodul with a "url" extra.
 */
package com.calbera.turkvod;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbera.turkvod.adapter.MainRecyclerAdapter;
import com.calbera.turkvod.model.AllCategory;
import com.calbera.turkvod.retrofit.RetrofitClient;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The view fields are looked up in onCreate, while mainRecycler and mainRecyclerAdapter stay null
 * until the first category response reaches setMainRecycler.
 */
public class AnaSayfa extends AppCompatActivity{

    RecyclerView mainRecycler;
    MainRecyclerAdapter mainRecyclerAdapter;
    List<AllCategory> allCategoryList;
    TabLayout categoryTab;
    AppBarLayout appBarLayout;
    NestedScrollView nestedScrollView;
    ActionBarDrawerToggle toggle;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    final CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ///// Uygulama ekran kapatmayı engelleme işlemi
        setContentView(R.layout.activity_anasayfa);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ///// Toolbar
        drawerLayout = findViewById(R.id.drawer);
        navigationView = findViewById(R.id.nav_menu);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toggle ties the toolbar's navigation icon to the drawer; the two string resources
        // are its descriptions for the open and close actions.
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(toggle);
        // syncState runs after the listener is added so the icon matches the drawer's current open
        // or closed state.
        toggle.syncState();

        // Each drawer item starts exactly one activity, and the Getmodul entries differ only in
        // the "url" extra they pass. Returning true marks the item as selected; the drawer is not
        // closed here.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.ayarlar:
                    Intent ayarlar = new Intent(AnaSayfa.this, Ayarlar.class);
                    startActivity(ayarlar);
                    break;

                case R.id.menu_ch:
                    Intent ch = new Intent(AnaSayfa.this, Mychannels.class);
                    startActivity(ch);
                    break;

                case R.id.menu_fav:
                    Intent fav = new Intent(AnaSayfa.this, Favoriler.class);
                    startActivity(fav);
                    break;

                case R.id.menu_filmlist:
                    Intent film = new Intent(AnaSayfa.this, Getmodul.class);
                    film.putExtra("url", "http://media-portal.example/10/index_film.php?");
                    startActivity(film);
                    break;

                case R.id.menu_hakkinda:
                    Intent hakkinda = new Intent(AnaSayfa.this, Getmodul.class);
                    hakkinda.putExtra("url", "http://media-portal.example/10/12_info.php?");
                    startActivity(hakkinda);
                    break;

                // Starts AnaSayfa again with no intent flags set here, rather than just reloading
                // the current list.
                case R.id.menu_home:
                    Intent home = new Intent(AnaSayfa.this, AnaSayfa.class);
                    startActivity(home);
                    break;

                case R.id.menu_iptv_spor:
                    Intent iptv_spor = new Intent(AnaSayfa.this, Getmodul.class);
                    iptv_spor.putExtra("url", "http://media-portal.example/10/index_spor.php?");
                    startActivity(iptv_spor);
                    break;

                case R.id.menu_iptv_test:
                    Intent iptv_test = new Intent(AnaSayfa.this, Getmodul.class);
                    iptv_test.putExtra("url", "http://media-portal.example/prvt/index.php?");
                    startActivity(iptv_test);
                    break;

                case R.id.menu_iptv_tv:
                    Intent iptv_tv = new Intent(AnaSayfa.this, Getmodul.class);
                    iptv_tv.putExtra("url", "http://media-portal.example/10/index_tv.php?");
                    startActivity(iptv_tv);
                    break;
                case R.id.menu_lokal:
                    Intent lokal = new Intent(AnaSayfa.this, GetLokal.class);
                    startActivity(lokal);
                    break;

                case R.id.menu_search:
                    Intent search = new Intent(AnaSayfa.this, Search.class);
                    startActivity(search);
                    break;
                case R.id.menu_tv:
                    Intent tv = new Intent(AnaSayfa.this, Getmodul.class);
                    tv.putExtra("url", "http://media-portal.example/10/tv_index.php?");
                    startActivity(tv);
                    break;

                case R.id.menu_yabancidizi:
                    Intent yabancidizi = new Intent(AnaSayfa.this, Getmodul.class);
                    yabancidizi.putExtra("url", "http://media-portal.example/10/index_dizi_yab.php?");
                    startActivity(yabancidizi);
                    break;
                case R.id.menu_yerlidizi:
                    Intent yerlidizi = new Intent(AnaSayfa.this, Getmodul.class);
                    yerlidizi.putExtra("url", "http://media-portal.example/10/index_dizi_tr.php?");
                    startActivity(yerlidizi);
                    break;

                // Unknown ids start nothing but still reach the return true below.
                default:
                    break;
            }
            return true;
        });



        ///// Toolbar Bitti

        categoryTab = findViewById(R.id.tabLayout);
        nestedScrollView = findViewById(R.id.nested_scroll);

        appBarLayout = findViewById(R.id.appbar);

        // The first load requests category 1, the same id the default tab branch uses, so the
        // first tab's content appears before any tab is touched.
        getAllMoviesData(1);

        categoryTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Maps tab position to category id as 0 to 1, 1 to 2 and 2 to 3, and any other
                // position also falls to 1. Scrolling is reset before each request so the new list
                // starts at the top with the app bar open.
                switch (tab.getPosition()) {
                    case 1:
                        setScrollDefaultState();
                        getAllMoviesData(2);
                        break;
                    case 2:
                        setScrollDefaultState();
                        getAllMoviesData(3);
                        break;
                    default:
                        setScrollDefaultState();
                        getAllMoviesData(1);
                        break;
                }
            }

            // Only a change of selection triggers a load; reselecting the current tab keeps the
            // list that is shown.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        allCategoryList = new ArrayList<>();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Calling super keeps its default return value, which lets the inflated menu be displayed.
        return super.onCreateOptionsMenu(menu);   //  this is where you put the menu when created

    }

    /**
     * Uses the same item-to-screen mapping as the drawer listener, written as separate ifs;
     * because the ids differ, at most one branch starts an activity. It always returns true, so
     * every item, matched or not, counts as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        if (item.getItemId() == R.id.menu_home) {

            Intent home = new Intent(AnaSayfa.this, AnaSayfa.class);
            startActivity(home);
        }

        if (item.getItemId() == R.id.menu_filmlist) {

            Intent film = new Intent(AnaSayfa.this, Getmodul.class);
            film.putExtra("url", "http://media-portal.example/10/index_film.php?");
            startActivity(film);
        }

        if (item.getItemId() == R.id.menu_yerlidizi){
            Intent yerlidizi = new Intent(AnaSayfa.this, Getmodul.class);
            yerlidizi.putExtra("url", "http://media-portal.example/10/index_dizi_tr.php?");
            startActivity(yerlidizi);
        }

        if (item.getItemId() == R.id.menu_yabancidizi){
            Intent yabancidizi = new Intent(AnaSayfa.this, Getmodul.class);
            yabancidizi.putExtra("url", "http://media-portal.example/10/index_dizi_yab.php?");
            startActivity(yabancidizi);
        }

        if (item.getItemId() == R.id.menu_iptv_tv){

            Intent iptv_tv = new Intent(AnaSayfa.this, Getmodul.class);
            iptv_tv.putExtra("url", "http://media-portal.example/10/index_tv.php?");
            startActivity(iptv_tv);
        }

        if (item.getItemId() == R.id.menu_iptv_spor){

            Intent iptv_spor = new Intent(AnaSayfa.this, Getmodul.class);
            iptv_spor.putExtra("url", "http://media-portal.example/10/index_spor.php?");
            startActivity(iptv_spor);
        }

        if (item.getItemId() == R.id.menu_tv){

            Intent tv = new Intent(AnaSayfa.this, Getmodul.class);
            tv.putExtra("url", "http://media-portal.example/10/tv_index.php?");
            startActivity(tv);
        }

        if (item.getItemId() == R.id.menu_iptv_test){

            Intent iptv_test = new Intent(AnaSayfa.this, Getmodul.class);
            iptv_test.putExtra("url", "http://media-portal.example/prvt/index.php?");
            startActivity(iptv_test);
        }

        if (item.getItemId() == R.id.menu_ch) {

            Intent ch = new Intent(AnaSayfa.this, Mychannels.class);
            startActivity(ch);
        }

        if (item.getItemId() == R.id.menu_fav) {

            Intent fav = new Intent(AnaSayfa.this, Favoriler.class);
            startActivity(fav);
        }

        if (item.getItemId() == R.id.menu_lokal) {

            Intent lokal = new Intent(AnaSayfa.this, GetLokal.class);
            startActivity(lokal);
        }

        if (item.getItemId() == R.id.menu_search) {

            Intent search = new Intent(AnaSayfa.this, Search.class);
            startActivity(search);
        }


        if (item.getItemId() == R.id.menu_hakkinda){

            Intent hakkinda = new Intent(AnaSayfa.this, Getmodul.class);
            hakkinda.putExtra("url", "http://media-portal.example/10/12_info.php?");
            startActivity(hakkinda);
        }

        if (item.getItemId() == R.id.ayarlar){

            Intent ayarlar = new Intent(AnaSayfa.this, Ayarlar.class);
            startActivity(ayarlar);
        }

        return true;

    }

    /**
     * Called from the request callback on the main thread. Each call builds a new layout manager
     * and adapter, so the previous list is replaced as a whole rather than updated in place.
     */
    public void setMainRecycler(List<AllCategory> allCategories) {
        mainRecycler = findViewById(R.id.main_recycler);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mainRecycler.setLayoutManager(layoutManager);
        mainRecyclerAdapter = new MainRecyclerAdapter(this, allCategories);
        mainRecycler.setAdapter(mainRecyclerAdapter);
    }

    /**
     * fullScroll(FOCUS_UP) and scrollTo(0, 0) both bring the nested scroll view to its top, and
     * setExpanded(true) reopens a collapsed app bar so the toolbar and tabs are visible again.
     */
    private void setScrollDefaultState() {
        nestedScrollView.fullScroll(ScrollView.FOCUS_UP);
        nestedScrollView.scrollTo(0, 0);
        appBarLayout.setExpanded(true);
    }

    /**
     * The request runs on the IO scheduler and its result is observed on the main thread, which
     * onNext needs because it touches views. Each call first disposes the request still running,
     * so only the latest category reaches the list.
     */
    private void getAllMoviesData(int categoryId) {
        compositeDisposable.clear();
        compositeDisposable.add(RetrofitClient
                .getRetrofitClient()
                .getAllCategoryMovies(categoryId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<List<AllCategory>>() {
                    @Override
                    public void onNext(List<AllCategory> allCategoryList) {
                        setMainRecycler(allCategoryList);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                }));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        compositeDisposable.dispose();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
}
