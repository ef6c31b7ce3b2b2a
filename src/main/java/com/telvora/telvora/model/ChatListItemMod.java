/*
 * Holds one entry of the chat list and converts it to and from the greenDAO Chat entity. Id, user
 * id, activity time, unread count and type map to their own columns. The display fields (user
 * name, avatar and last message) are packed into a single JSON string in c_info. The chatting
 * message list is not part of that mapping, so it is lost on a round trip through Chat.
 */
package com.telvora.telvora.model;

import com.google.gson.Gson;
import com.telvora.telvora.db.greendao.Chat;

import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatListItemMod {
    public static final int TYPE_STRANGER = 0;
    public static final int TYPE_FOLLOWING = 1;
    public static final int TYPE_FOLLOWER = 2;
    public static final int TYPE_FRIEND = 3;

    private String id;
    private String userID;
    private String userName;
    private long time;
    private int count;
    private int type;
    private String msg;
    private String avatar;

    /**
     * A Vector, so individual add and get calls are synchronized. Neither toChat nor chatToMod
     * reads or writes this list.
     */
    private List<ChatMsgMod> chatting = new Vector<ChatMsgMod>();

    /**
     * Builds a Chat whose c_info looks like {"uname":"Ann","avatar":"a.png","msg":"hi"}.
     * org.json's put removes a key whose value is null, so null fields are left out of the JSON.
     */
    public Chat toChat()
    {
        Chat chat=new Chat();
        chat.setC_id(getId());
        chat.setC_uid(getUserID());
        chat.setC_activeAt(this.getTime());
        chat.setC_type(this.getType());
        chat.setC_count(this.getCount());
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("uname",this.getUserName());
            jsonObject.put("avatar",this.getAvatar());
            jsonObject.put("msg",this.getMsg());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        chat.setC_info(jsonObject.toString());
        return chat;
    }
    public static ChatListItemMod chatToMod(Chat chat)
    {
        Gson gson=new Gson();
        // Gson fills avatar and msg straight from the matching c_info keys. The key "uname" has no
        // field with that name, so userName is set separately from a second parse below.
        ChatListItemMod chatListItemMod=gson.fromJson(chat.getC_info(),ChatListItemMod.class);
        try {
            // If c_info has no "uname", the exception is printed and userName stays null.
            chatListItemMod.setUserName(new JSONObject(chat.getC_info()).getString("uname"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Column values are applied after the JSON, so they win over any same-named keys that Gson
        // picked up from c_info.
        chatListItemMod.setId(chat.getC_id());
        chatListItemMod.setUserID(chat.getC_uid());
        chatListItemMod.setTime(chat.getC_activeAt());
        chatListItemMod.setCount(chat.getC_count());
        chatListItemMod.setType(chat.getC_type());
        return chatListItemMod;
    }
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public List<ChatMsgMod> getChatting() {
        return chatting;
    }

    public void setChatting(List<ChatMsgMod> chatting) {
        this.chatting = chatting;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
