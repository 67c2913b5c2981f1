package com.calbera.turkvod.model;

/**
 * One Stalker list row: the id that GetstlkrlistAdapter opens and the title it shows.
 */
public class Getstlkrlist {

    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
