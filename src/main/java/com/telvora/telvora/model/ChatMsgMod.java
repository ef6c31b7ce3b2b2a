package com.telvora.telvora.model;

import com.google.gson.Gson;
import com.telvora.telvora.db.greendao.Message;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat message. type: 0 feel, 1 received, 2 sent, 3 tag, 4 time, 5 sending, 6 send failed,
 * 7 rejected by the server. time is in seconds. A new message gets a random id, which the sender
 * keeps; received ones take the server's id.
 * toMessage and messageToMod convert it to and from the stored Message record: id, type, from,
 * to, time and read are columns, the rest travels as JSON in c_info.
 */
public class ChatMsgMod {
    private String id = UUID.randomUUID().toString();
    private int type;
    private long time;
    private String from;
    private String to;
    private String fromName;
    private String content;
    private String feelName;
    private String feelAvatar;
    private String postId;
    private String postImg;
    private String tag;
    private int count;
    private String rejectInfo;
    private boolean read;

    /**
     * Writes c_info as {"content", "fromName", "feelName", "feelAvatar", "postId", "postImg",
     * "tag", "count", "rejectInfo"}. A null value leaves its key out.
     */
    public Message toMessage()
    {
        Message message = new Message();
        message.setC_id(getId());
        message.setC_type(getType());
        message.setC_from(getFrom());
        message.setC_to(getTo());
        message.setC_time(getTime());
        message.setC_read(isRead());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("content", getContent());
            jsonObject.put("fromName", getFromName());
            jsonObject.put("feelName", getFeelName());
            jsonObject.put("feelAvatar", getFeelAvatar());
            jsonObject.put("postId", getPostId());
            jsonObject.put("postImg", getPostImg());
            jsonObject.put("tag", getTag());
            jsonObject.put("count", getCount());
            jsonObject.put("rejectInfo", getRejectInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        message.setC_info(jsonObject.toString());
        return message;
    }

    /**
     * Gson fills the c_info fields by name; the record's columns are set last.
     */
    public static ChatMsgMod messageToMod(Message message)
    {
        Gson gson = new Gson();
        ChatMsgMod chatMsgMod = gson.fromJson(message.getC_info(), ChatMsgMod.class);
        chatMsgMod.setId(message.getC_id());
        chatMsgMod.setType(message.getC_type());
        chatMsgMod.setFrom(message.getC_from());
        chatMsgMod.setTo(message.getC_to());
        chatMsgMod.setTime(message.getC_time());
        chatMsgMod.setRead(message.getC_read());
        return chatMsgMod;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFeelName() {
        return feelName;
    }

    public void setFeelName(String feelName) {
        this.feelName = feelName;
    }

    public String getFeelAvatar() {
        return feelAvatar;
    }

    public void setFeelAvatar(String feelAvatar) {
        this.feelAvatar = feelAvatar;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getPostImg() {
        return postImg;
    }

    public void setPostImg(String postImg) {
        this.postImg = postImg;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getRejectInfo() {
        return rejectInfo;
    }

    public void setRejectInfo(String rejectInfo) {
        this.rejectInfo = rejectInfo;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
