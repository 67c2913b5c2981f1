/*
 * Declares a Retrofit endpoint that fetches one category's movie list, emitted as an RxJava
 * Observable of AllCategory items.
 */
package com.calbera.turkvod.retrofit;

import com.calbera.turkvod.model.AllCategory;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

public interface ApiInterface {
    /**
     * The categoryId argument fills the first path segment, while the query string stays fixed for
     * every call.
     */
    @GET("{categoryId}/all_movies.php?box_mac=23:23:23:23:23:23&key=YOUR_API_KEY")
    @Headers("User-Agent: Mozilla/5.0 TURKvod-10")
    Observable<List<AllCategory>> getAllCategoryMovies(@Path("categoryId")int categoryId);
}
