package com.telvora.telvora.model;

/**
 * One education entry of a user (UserMod.education), also a university from SysFunc getUnivs.
 * Gson fills it by field name, so the names are the JSON keys. duration is the entry year
 * ("YYYY"). school_type is one of the TYPE_ labels, which the school list shows as they are.
 */
public class UnivMod {
    public static final String TYPE_UNIV = "大学";
    public static final String TYPE_MASTER = "硕士";
    public static final String TYPE_DOCTOR = "博士";
    public static final String TYPE_HIGH = "高中";
    public static final String TYPE_MIDDLE = "初中";
    public static final String TYPE_PRIMARY = "小学";

    private String univ_id;
    private String univ_name;
    private String department;
    private String duration;
    private String school_type;

    public String getUniv_id() {
        return univ_id;
    }

    public void setUniv_id(String univ_id) {
        this.univ_id = univ_id;
    }

    public String getUniv_name() {
        return univ_name;
    }

    public void setUniv_name(String univ_name) {
        this.univ_name = univ_name;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getSchool_type() {
        return school_type;
    }

    public void setSchool_type(String school_type) {
        this.school_type = school_type;
    }
}
