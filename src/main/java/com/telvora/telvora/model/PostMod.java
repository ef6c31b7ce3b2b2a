package com.telvora.telvora.model;

/**
 * A post in a user's post list: its id and image key.
 */
public class PostMod {
    private String id;
    private String img;

    public void setId(String id) {
        this.id = id;
    }

    public void setImg(String img) {
        this.img = img;
    }
}
