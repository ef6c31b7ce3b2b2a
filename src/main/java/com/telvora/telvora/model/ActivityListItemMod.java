package com.telvora.telvora.model;

import com.google.gson.Gson;

/**
 * One campaign in the activity list. Gson fills it by field name, so the names are the JSON
 * keys. It travels between screens as JSON (toJsonString / fromJson).
 */
public class ActivityListItemMod {
    private String id;
    private String name;
    private String img;
    private String picNum;
    private String rTime;

    public static ActivityListItemMod fromJson(String json) {
        return new Gson().fromJson(json, ActivityListItemMod.class);
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getPicNum() {
        return picNum;
    }

    public void setPicNum(String picNum) {
        this.picNum = picNum;
    }

    public String getrTime() {
        return rTime;
    }

    public void setrTime(String rTime) {
        this.rTime = rTime;
    }
}
