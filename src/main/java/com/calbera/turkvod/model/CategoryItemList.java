package com.calbera.turkvod.model;

/**
 * One poster of a home catalogue category: its name, image and the address it plays or opens.
 */
public class CategoryItemList {

    private String movieName;
    private String imageUrl;
    private String fileUrl;

    public String getMovieName() {
        return movieName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }
}
