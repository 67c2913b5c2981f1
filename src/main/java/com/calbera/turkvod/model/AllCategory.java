package com.calbera.turkvod.model;

import java.util.List;

/**
 * One category of the home catalogue, read by Gson from the portal's all_movies.php answer.
 */
public class AllCategory {

    private String categoryTitle;
    private List<CategoryItemList> categoryItemList;

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public List<CategoryItemList> getCategoryItemList() {
        return categoryItemList;
    }
}
