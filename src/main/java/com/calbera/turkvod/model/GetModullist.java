package com.calbera.turkvod.model;

/**
 * One row of a portal, playlist or favourites list, as GetModullistAdapter binds it.
 */
public class GetModullist {

    private String cattegory;
    private String name;
    private String description;
    private String imdb;
    private String url;
    private String image_url;

    public String getCattegory() {
        return cattegory;
    }

    public void setCattegory(String cattegory) {
        this.cattegory = cattegory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImdb() {
        return imdb;
    }

    public void setImdb(String imdb) {
        this.imdb = imdb;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }
}
