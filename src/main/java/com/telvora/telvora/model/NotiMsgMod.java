package com.telvora.telvora.model;

import com.google.gson.Gson;
import com.telvora.telvora.db.greendao.Noti;

/**
 * One notification as the server sends it; Gson fills it by field name, so the names are the
 * JSON keys. type 0 feel, 1 tag, 2 new follower, 3 contacts changed, 4 comment, 5 post, 6 follow,
 * 7 add hot, 8 activity share, 9 activity post (replyId is the activity id), 10 activity award.
 * time is in seconds.
 * toNoti and notiToMod convert it to and from the stored Noti record: id, type, time and read are
 * columns, and c_info holds the whole object as JSON.
 */
public class NotiMsgMod {
    private String id;
    private int type;
    private long time;
    private String from;
    private String fromName;
    private String fromAvatar;
    private String feelName;
    private String feelAvatar;
    private String postId;
    private String postImg;
    private String content;
    private String tag;
    private int tagNum;
    private String replyId;
    private String desc;
    private boolean read;

    public Noti toNoti()
    {
        Noti noti = new Noti();
        noti.setC_id(getId());
        noti.setC_type(getType());
        noti.setC_time(getTime());
        noti.setC_read(isRead());
        noti.setC_info(new Gson().toJson(this));
        return noti;
    }

    /**
     * The read column overrides the value kept in c_info.
     */
    public static NotiMsgMod notiToMod(Noti noti)
    {
        NotiMsgMod notiMsgMod = new Gson().fromJson(noti.getC_info(), NotiMsgMod.class);
        notiMsgMod.read = noti.getC_read();
        return notiMsgMod;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public String getFrom() {
        return from;
    }

    public String getFromName() {
        return fromName;
    }

    public String getFromAvatar() {
        return fromAvatar;
    }

    public String getFeelName() {
        return feelName;
    }

    public String getFeelAvatar() {
        return feelAvatar;
    }

    public String getPostId() {
        return postId;
    }

    public String getPostImg() {
        return postImg;
    }

    public String getContent() {
        return content;
    }

    public String getTag() {
        return tag;
    }

    public int getTagNum() {
        return tagNum;
    }

    public String getReplyId() {
        return replyId;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isRead() {
        return read;
    }
}
