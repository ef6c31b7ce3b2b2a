package com.telvora.telvora.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A user as the server sends it and as it is kept in preferences ("LoginedUserMod", "mUserMap");
 * Gson fills it by field name, so the names are the JSON keys. sex is "1" for male, "2" for
 * female. avatar and bgImage are image keys. feel lists the user's feels as maps with "id",
 * "f" (image key) and "n" (name); it starts empty when the JSON has none.
 */
public class UserMod {
    private String id;
    private String uname;
    private String sex;
    private String avatar;
    private String bgImage;
    private String tel;
    private String regId;
    private ArrayList<UnivMod> education;
    private List<Map<String, String>> feel = new ArrayList<Map<String, String>>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUname() {
        return uname;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getBgImage() {
        return bgImage;
    }

    public void setBgImage(String bgImage) {
        this.bgImage = bgImage;
    }

    public String getTel() {
        return tel;
    }

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public ArrayList<UnivMod> getEducation() {
        return education;
    }

    public void setEducation(ArrayList<UnivMod> education) {
        this.education = education;
    }

    public List<Map<String, String>> getFeel() {
        return feel;
    }
}
