package com.telvora.telvora.model;

/**
 * One row of a contact list, kept in preferences as JSON. type 0 is a letter header (userName is
 * the letter), 1 a contact. index is the letter the row is filed under.
 */
public class ContactListItemMod {
    private String id;
    private String userName;
    private String avatar;
    private String index;
    private int type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
