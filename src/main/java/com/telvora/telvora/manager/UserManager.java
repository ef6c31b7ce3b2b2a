/*
 * Client-side user and contact service that sends JSON requests through the APIManager singleton,
 * passing C as the first argument. Most public methods turn the reply's integer "code" into a
 * ResponseListener onSuccess or onError call. The signed-in user is stored as a JSON string in
 * preferences and reparsed by getLoginedUserMod on every call, so a login must have saved it
 * before the many calls that read its id. Shared state lives on AppContext: a user cache, a remark
 * map and the friend, follower and following lists. handleContactsArrayData rebuilds those lists,
 * sortContacts groups them under letter headers, and the save methods write them back to
 * preferences. Follow and unfollow refresh the lists before they report.
 */
package com.telvora.telvora.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.telvora.telvora.AppContext;
import com.telvora.telvora.model.ContactListItemMod;
import com.telvora.telvora.model.PostMod;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.register.LoginActivity;
import com.telvora.telvora.service.MsgService;
import com.telvora.telvora.util.AppUtils;
import com.telvora.telvora.util.PinYinUtils;
import com.telvora.telvora.util.PreferencesUtils;
import com.telvora.telvora.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance holds no user data of its own; all state goes through AppContext and preferences, so
 * several instances see the same lists and maps, though their synchronized methods each lock on a
 * different object.
 */
public class UserManager {
    /**
     * Passed as the first argument of every sendRequest and upload call in this class, next to a
     * per-call name such as "loginWithPhone" or "getContactsArray".
     */
    public static final String C = "User";

    private static final String TAG = "UserManager";

    /**
     * Application-wide AppContext that owns the user cache, the remark map and the three contact
     * lists this class clears, fills and persists.
     */
    private AppContext mContext;
    private APIManager mAPIManager;
    /**
     * Shared by the synchronized save methods. Gson instances are thread-safe, so one instance can
     * serve all of them; other methods build their own local Gson.
     */
    private Gson gson = new Gson();

    /**
     * The cast requires the application class to be AppContext, otherwise it throws
     * ClassCastException. Keeping only the application context means an activity passed in is not
     * held by this object.
     */
    public UserManager(Context context) {
        mContext = (AppContext) context.getApplicationContext();
        mAPIManager = APIManager.getInstance();
    }

    /**
     * Writes the signed-in user as raw JSON under "LoginedUserMod", the only key getLoginedUserMod
     * reads. loginOut writes an empty string here. Synchronized on this instance, so writes
     * through one manager do not overlap.
     */
    public synchronized void saveLoginedUserMod(String userModJsonStr) {
        PreferencesUtils.putString(
                mContext,
                "LoginedUserMod",
                userModJsonStr);
    }

    /**
     * Stores the server object exactly as received, so every field in the JSON is kept, including
     * fields UserMod does not declare.
     */
    public void saveLoginedUserMod(JSONObject userModJson) {
        saveLoginedUserMod(userModJson.toString());
    }

    /**
     * Goes through Gson, so only the fields UserMod declares are written; extra server fields kept
     * by the JSONObject overload are lost once a UserMod is saved back this way.
     */
    public void saveLoginedUserMod (UserMod userMod) {
        Gson gson = new Gson();
        saveLoginedUserMod(gson.toJson(userMod));
    }

    /**
     * Caches a fetched user in memory, mirrors it into the signed-in record when the ids match,
     * and then persists the whole cache.
     */
    private synchronized void saveUserMod(UserMod userMod) {
        mContext.getUserMap().put(userMod.getId(), userMod);
        // Keeps the separately stored signed-in record in step when the fetched user is the
        // current one. Because getLoginedUserMod is dereferenced here, a signed-in user must
        // already be stored.
        if (userMod.getId().equals(getLoginedUserMod().getId())) {
            saveLoginedUserMod(userMod);
        }

        // The whole map is serialized on every call, so the cost of each save grows with the
        // number of cached users.
        PreferencesUtils.putString(
                mContext,
                "mUserMap",
                gson.toJson(mContext.getUserMap()));
    }

    /**
     * Reads memory only and returns null for an id that saveUserMod has not cached yet.
     */
    public UserMod getUserMod(String id) {
        return mContext.getUserMap().get(id);
    }

    /**
     * Reparses the stored JSON on every call and returns a new UserMod each time, so changing the
     * returned object does not change the stored user until one of the saveLoginedUserMod
     * overloads is called.
     */
    public UserMod getLoginedUserMod() {
        Gson gson = new Gson();
        String userJson = PreferencesUtils.getString(mContext, "LoginedUserMod");
        return gson.fromJson(userJson, UserMod.class);
    }

    /**
     * Passes the caller's raw Volley listeners straight through, so the caller must read "code"
     * and "content" itself; nothing is stored locally on success.
     */
    public void loginWithPhoneNum(String phoneNum,
                                  String code,
                                  Response.Listener<JSONObject> responseListener,
                                  Response.ErrorListener errorListener) {
        // The send call sits inside the try, so if building the parameters throws, no request is
        // made and neither listener is called.
        try {
            JSONObject requestParam = new JSONObject();
            requestParam.put("tel", phoneNum);
            requestParam.put("validCode", code);
            mAPIManager.sendRequest(C, "loginWithPhone", requestParam.toString(),
                    responseListener, errorListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the login request and maps its reply: code 200 stores the returned user, starts
     * MsgService and reports the stored user. Code 201 reports a UserMod that carries only the id.
     * Any other code, or a reply that cannot be parsed, reaches onError.
     */
    public void loginWithWX(JSONObject jsonWXUserInfo, final ResponseListener<UserMod> responseListener) {
        loginWithWX(jsonWXUserInfo, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    // The id is read before the switch, so a reply without content or content.id
                    // fails with JSONException and reaches onError, whatever its code.
                    String id = response.getJSONObject("content").getString("id");

                    switch (code) {
                        case 200:
                            // The user is saved before MsgService starts and before onSuccess, so
                            // both can already read it through getLoginedUserMod.
                            saveLoginedUserMod(response.getJSONObject("content"));
                            Intent intent = new Intent(mContext, MsgService.class);
                            mContext.startService(intent);
                            // The caller gets the user as reparsed from preferences, not the raw
                            // content object, so only fields that UserMod declares are filled.
                            responseListener.onSuccess(code, getLoginedUserMod());
                            break;
                        case 201:
                            // Nothing is stored for code 201; the UserMod that is passed on has
                            // its id set and every other field at its default.
                            UserMod userMod2 = new UserMod();
                            userMod2.setId(id);
                            Log.v(TAG, response.toString());
                            responseListener.onSuccess(code, userMod2);
                            break;
                        default:
                            responseListener.onError(new VolleyError("未知错误！"));
                            break;
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(new VolleyError(e.getMessage()));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, volleyError.getMessage(), volleyError);
                responseListener.onError(volleyError);
            }
        });
    }

    /**
     * Builds the login parameters from the platform user-info object. Its keys are read in
     * lowercase ("openid", "unionid") and sent in camelCase. If either key is missing, getString
     * throws, the request is never sent and neither listener runs.
     */
    private void loginWithWX(JSONObject jsonWXUserInfo,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("openId", jsonWXUserInfo.getString("openid"));
            jsonData.put("unionId", jsonWXUserInfo.getString("unionid"));
            // platform is sent as the integer 0, the same value updateUserInfo sends.
            jsonData.put("platform", 0);
            // regId and deviceId both carry AppContext.REG_ID.
            jsonData.put("regId", AppContext.REG_ID);
            jsonData.put("deviceId", AppContext.REG_ID);

            mAPIManager.sendRequest(C, "loginWithWX", jsonData.toString(), listener,
                    errorListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the id, phone number and validation code with the caller's raw listeners; the reply is
     * not interpreted here and nothing is stored.
     */
    public void bind(String id,
                     String tel,
                     String validCode,
                     Response.Listener<JSONObject> listener,
                     Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id",id);
            jsonData.put("tel",tel);
            jsonData.put("validCode",validCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike loginWithPhoneNum, the send sits outside the try, so the request still goes out
        // even if building the parameters failed partway.
        mAPIManager.sendRequest(C, "bind", jsonData.toString(), listener,
                errorListener);
    }


    /**
     * Sends the registration fields as given, with sex as a string; the reply is not interpreted
     * and no user is saved here, so the caller must store the user if the reply carries one.
     */
    public void register(String tel,
                     String validCode,
                     String uname,
                     String sex,
                     String avatar,
                     Response.Listener<JSONObject> listener,
                     Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("tel", tel);
            jsonData.put("validCode", validCode);
            jsonData.put("uname", uname);
            jsonData.put("sex", sex);
            jsonData.put("avatar", avatar);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "register", jsonData.toString(), listener,
                errorListener);
    }

    /**
     * The listener can hear onSuccess twice: first at once, synchronously, with code 303 and the
     * cached UserMod when the id is cached, and then with 200 and fresh data when the server
     * answers. Code 200 also refreshes the cache through saveUserMod.
     */
    public void getUserInfo(String id,
                            final  ResponseListener<UserMod> responseListener) {
        // The cache is checked before the network request, and the request is sent whether or not
        // a cached copy exists.
        UserMod userMod = getUserMod(id);
        if (userMod != null) {
            responseListener.onSuccess(303, userMod);
        }

        getUserInfo(id, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        Gson gson = new Gson();
                        // The content object is parsed straight into UserMod; saving it before
                        // onSuccess means that getUserMod(id) already returns the fresh copy
                        // inside the callback.
                        UserMod userMod = gson.fromJson(jsonObject.getJSONObject("content").toString(),
                                UserMod.class);
                        saveUserMod(userMod);
                        responseListener.onSuccess(code, userMod);
                    } else {
                        // Every code other than 200 becomes a VolleyError with a fixed message,
                        // and the server's code is not passed on.
                        responseListener.onError(new VolleyError("未知错误！"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                responseListener.onError(volleyError);
            }
        });
    }

    /**
     * Sends only the id; the public overload above decides how the reply is cached and reported.
     */
    private void getUserInfo(String id,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id",id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getUserInfo", jsonData.toString(), listener,
                errorListener);
    }



        /**
         * Sends the phone number without a type field; the overload below adds one and otherwise
         * builds the same request under the same name.
         */
        public void getValidCode(String tel,
                                 Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("tel", tel);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getValidCode", jsonData.toString(), listener,
                errorListener);
    }

    /**
     * Same request as the one-argument overload plus a "type" string passed through unchecked; the
     * reply goes to the raw listeners unread.
     */
    public void getValidCode(String tel,
                             String type,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("tel",tel);
            jsonData.put("type",type);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getValidCode", jsonData.toString(), listener,
                errorListener);
    }

    /**
     * Rebuilds all three contact lists from the reply's content array and then sorts and persists
     * them. For example, an entry with id "7", uname "Li" and type 3 becomes one item with an
     * index taken from the spelled form of "Li", and that one object is added to the friend,
     * follower and following lists.
     */
    private void handleContactsArrayData(JSONObject response) throws JSONException {
        JSONArray items = response.getJSONArray("content");
        List<ContactListItemMod> friendList = mContext.getFriendList();
        List<ContactListItemMod> followerList = mContext.getFollowerList();
        List<ContactListItemMod> followingList = mContext.getFollowingList();

        // The lists are cleared before any entry is read, so if a later entry lacks uname, avatar
        // or type, getString or getInt throws, the lists stay partly filled, and saveContacts is
        // not reached.
        friendList.clear();
        followerList.clear();
        followingList.clear();

        for (int i = 0; i < items.length(); i++) {
            Log.v(TAG, "friend" + items.getJSONObject(i).toString());
            ContactListItemMod item = new ContactListItemMod();

            // optString yields an empty string for a missing id, and the check below then skips
            // that entry, so entries without an id never enter any list.
            String id = items.getJSONObject(i).optString("id");
            if (!id.equals("")) {
                item.setId(id);
                item.setUserName(items.getJSONObject(i).getString("uname"));
                // A non-blank remark stored through updateRemark or getRemark replaces the server
                // name, so both the displayed name and the sort index follow the remark.
                if (!StringUtils.isBlank(getRemark(item.getId()))) {
                    item.setUserName(getRemark(item.getId()));
                }
                String index = item.getUserName().trim();
                // dofilter drops characters that are neither in its CJK range nor ASCII and never
                // returns a blank string. The result is spelled out by
                // PinYinUtils.converterToSpell, and the index is trimmed again because that
                // spelling may carry spaces.
                index = PinYinUtils.converterToSpell(dofilter(index)).trim();
                //首字符不是字母时归入“#”分组
                if (index.length() == 0 ||
                        true != ((index.charAt(0) >= 'A' && index.charAt(0) <= 'Z') || (index.charAt(0) >= 'a' && index.charAt(0) <= 'z'))) {
                    // "~#" starts with '~', which compares after every letter in
                    // compareToIgnoreCase, so the items and the header of this group sort to the
                    // end of each list.
                    index = "~#";
                }
                item.setIndex(index);

                item.setAvatar(items.getJSONObject(i).getString("avatar"));
                // Type 1 marks a real contact; sortContacts adds header rows with type 0. The
                // counters and getRelationship look only at type 1, so headers are never counted
                // or matched.
                item.setType(1);
                // Type 1 goes only to following and type 2 only to followers. Type 3 goes into all
                // three lists, and any other value drops the item.
                switch (items.getJSONObject(i).getInt("type")) {
                    case 1:
                        followingList.add(item);
                        break;
                    case 2:
                        followerList.add(item);
                        break;
                    // The same object is placed in three lists, so setting a field on it through
                    // any one list changes it in all three.
                    case 3:
                        friendList.add(item);
                        followerList.add(item);
                        followingList.add(item);
                        break;
                    default:
                        break;
                }

            }

        }

        // Sorting adds the header rows to each list, so the lists saved by saveContacts already
        // contain the headers.
        sortContacts(friendList);
        sortContacts(followerList);
        sortContacts(followingList);
        saveContacts();
    }

    /**
     * Counts only type 1 rows in the follower list, so the header rows added by sortContacts are
     * left out. A list with headers A and B and three contacts returns 3, not 5.
     */
    public int getFollowerNum(){
        int count = 0;
        for (int i = 0; i < mContext.getFollowerList().size(); i++) {
            if (mContext.getFollowerList().get(i).getType() == 1) {
                count++;
            }
        }
       return count;
    }

    /**
     * Same header-skipping count as getFollowerNum, over the following list.
     */
    public int getFollowingNum(){
        int count = 0;
        for (int i = 0; i < mContext.getFollowingList().size(); i++) {
            if (mContext.getFollowingList().get(i).getType() == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same header-skipping count as getFollowerNum, over the friend list.
     */
    public int getFriendNum(){
        int count = 0;
        for (int i = 0; i < mContext.getFriendList().size(); i++) {
            if (mContext.getFriendList().get(i).getType() == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Adds one header row for each distinct first letter and then sorts contacts and headers
     * together. For example, the indices "bob", "Amy" and "~#" give headers A, B and ~#, and the
     * sorted list is A, Amy, B, bob, ~#, then the ~# contact. Every index must be non-empty, or
     * charAt(0) throws.
     */
    private void sortContacts(List<ContactListItemMod> list) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < list.size(); i++) {
            // Upper-casing before the range check makes "amy" and "Amy" share header A; any other
            // first character, including the '~' of "~#", falls into the single "~#" group.
            char firstChar = list.get(i).getIndex().toUpperCase().charAt(0);
            if (firstChar >= 'A' && firstChar <= 'Z') {
                // The map key doubles as the header's sort index and the value as its displayed
                // name, and because keys are unique, each letter produces only one header however
                // many contacts share it.
                map.put("" + firstChar, "" + firstChar);
            } else {
                map.put("~#", "#");
            }
        }

        // HashMap iteration order is arbitrary, but the sort below sets the final order, so the
        // order of insertion does not matter here.
        Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            String val = entry.getValue();
            ContactListItemMod item = new ContactListItemMod();
            item.setIndex(key);
            item.setUserName(val);
            item.setAvatar("");
            item.setType(0);
            // Headers go in at the front. For the "~#" group the header index equals its contacts'
            // index, and Collections.sort is stable, so the header stays ahead of those contacts.
            list.add(0, item);
        }

        // Compares whole indices case-insensitively; a single-letter header such as "A" is a
        // prefix of "amy" and so sorts just before the contacts it heads.
        Collections.sort(list, new Comparator<ContactListItemMod>() {
            @Override
            public int compare(ContactListItemMod lhs, ContactListItemMod rhs) {
                return lhs.getIndex().compareToIgnoreCase(rhs.getIndex());
            }
        });
    }

    /**
     * Sends the user id whose contact relations the public overload will turn into the three
     * lists.
     */
    private void getContactsArray(String id,
                                  Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id",id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getContactsArray", jsonData.toString(), listener,
                errorListener);
    }


    /**
     * Requires a logged-in user. Code 200 rebuilds the three lists before onSuccess, and 600
     * reports the current friend list unchanged. Any other code, and a parse failure, reach
     * onError.
     */
    public void getContactsArray(final ResponseListener<List<ContactListItemMod>> responseListener) {
        // getLoginedUserMod is dereferenced at once, so calling this with no signed-in user throws
        // before any request is sent.
        getContactsArray(getLoginedUserMod().getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");

                    Log.v(TAG, "getContactsArray=" + response.toString());
                    switch (code) {
                        case 200:
                            // The lists are rebuilt before onSuccess, so anything the callback
                            // reads from AppContext already reflects the reply.
                            handleContactsArrayData(response);
                            // Passes the list that AppContext.getFriendList returns, the same one
                            // handleContactsArrayData just filled, headers included.
                            responseListener.onSuccess(code, mContext.getFriendList());
                            break;
                        case 600:
                            responseListener.onSuccess(code, mContext.getFriendList());
                            break;
                        default:
                            responseListener.onError(new VolleyError("未知错误！"));
                            break;
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(new VolleyError(e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, volleyError.getMessage(), volleyError);
                responseListener.onError(volleyError);
            }
        });
    }

    /**
     * Sends both user ids, with the first as "id" and the second as "otherId".
     */
    private void getCommonFriends(String mid, String oid,
                                  Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id",mid);
            jsonData.put("otherId",oid);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getCommonFriends", jsonData.toString(), listener,
                errorListener);
    }


    /**
     * Code 200 passes the raw content array to onSuccess; handleCommonfriends can turn it into
     * list items. A missing content array reaches onError through the JSONException.
     */
    public void getCommonFriends(String id, String oid,
                                 final ResponseListener<JSONArray> responseListener) {
        getCommonFriends(id, oid, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");

                    Log.v(TAG, "getCommonFriends=" + response.toString());
                    switch (code) {
                        case 200:
                            responseListener.onSuccess(code, response.getJSONArray("content"));
                            break;
                        default:
                            responseListener.onError(new VolleyError("未知错误！"));
                            break;
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(new VolleyError(e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, volleyError.getMessage(), volleyError);
                responseListener.onError(volleyError);
            }
        });
    }

    /**
     * Builds items with only id, avatar and userName set; index and type stay at their defaults,
     * so these items carry no header-grouping data. On a missing field the loop stops and the
     * items parsed so far are returned.
     */
    public List<ContactListItemMod> handleCommonfriends(JSONArray commonFriends) {
        List<ContactListItemMod> list = new ArrayList<>();
        try {
        for (int i = 0; i < commonFriends.length(); i++) {
            ContactListItemMod item = new ContactListItemMod();
            item.setId(commonFriends.getJSONObject(i).getString("id"));
            item.setAvatar(commonFriends.getJSONObject(i).getString("avatar"));
            item.setUserName(commonFriends.getJSONObject(i).getString("uname"));
                list.add(item);
        }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Sends the profile id together with the signed-in id as selfId, plus the timestamp and
     * lastPid strings that the public overload passes through for paging.
     */
    private void getPostList(String id, String timestamp, String lastPid,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id",id);
            jsonData.put("selfId",getLoginedUserMod().getId());
            jsonData.put("timestamp",timestamp);
            jsonData.put("lastPid",lastPid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getPostList", jsonData.toString(), listener,
                errorListener);
    }

    /**
     * Code 200 passes the content array to onSuccess. Code 600 calls onSuccess with a null array,
     * so callers must check for null before reading it.
     */
    public void getPostList(String id, String timestamp, String lastPid,
            final ResponseListener<JSONArray> responseListener) {
        getPostList(id,timestamp,lastPid, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");

                    Log.v(TAG, "getPostList=" + response.toString());
                    switch (code) {
                        case 200:
                            responseListener.onSuccess(code, response.getJSONArray("content"));
                            break;
                        case 600:
                            responseListener.onSuccess(code, null);
                            break;
                        default:
                            responseListener.onError(new VolleyError("未知错误！"));
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, volleyError.getMessage(), volleyError);
                responseListener.onError(volleyError);
            }
        });
    }

    /**
     * Builds the same request without timestamp or lastPid, takes selfId from the caller instead
     * of the stored user, and leaves the reply to the raw listeners.
     */
    public void getPostList(String id, String selfId,
                            Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id",id);
            jsonData.put("selfId",selfId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getPostList", jsonData.toString(), listener,
                errorListener);
    }

    /**
     * Keeps only id and img for each post. If an element lacks either, the loop stops and the
     * posts read so far are returned; a missing content array returns an empty list.
     */
    private List<PostMod> handlePostList(JSONObject response) {
        List<PostMod> list = new ArrayList<PostMod>();
        try {
            JSONArray postlist = response.getJSONArray("content");
            for (int i = 0; i < postlist.length(); i++) {
                PostMod item = new PostMod();
                item.setId(postlist.getJSONObject(i).getString("id"));
                item.setImg(postlist.getJSONObject(i).getString("img"));
                list.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Sends the signed-in user as "id" and the user to follow as "otherId".
     */
    private void follow(String id, String oid,
                                Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id", id);
            jsonData.put("otherId", oid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "follow", jsonData.toString(), listener,
                errorListener);
    }

    /**
     * On 200 the contact lists are refreshed first, and success is reported only from that
     * refresh's onSuccess, so the new relation is already in the lists when the caller hears of
     * it. If the refresh fails, the caller gets the refresh's error. 408 and 409 report success with
     * false, and 600 is an error whose message is "600".
     */
    public void follow(String oid,
                       final ResponseListener<Boolean> responseListener) {
        follow(getLoginedUserMod().getId(), oid, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");

                    Log.v(TAG, "follow=" + response.toString());
                    switch (code) {
                        case 200:
                            // Inside this anonymous listener, the parameter code shadows the outer
                            // one, so the caller receives the refresh's code: onSuccess(200, true)
                            // after a full refresh, or onSuccess(600, true) when the refresh
                            // returned 600.
                            getContactsArray(new ResponseListener<List<ContactListItemMod>>() {
                                @Override
                                public void onSuccess(int code, List<ContactListItemMod> contactListItemMods) {
                                    responseListener.onSuccess(code, true);
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    responseListener.onError(error);
                                }
                            });
                            break;
                        case 408:
                            responseListener.onSuccess(code, false);
                            break;
                        case 409:
                            responseListener.onSuccess(code, false);
                            break;
                        case 600:
                            responseListener.onError(new VolleyError("600"));
                            break;
                        default:
                            responseListener.onError(new VolleyError("未知错误！"));
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(new VolleyError(e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, volleyError.getMessage(), volleyError);
                responseListener.onError(volleyError);
            }
        });
    }

    /**
     * Builds the same two-id request as follow under the name "unFollow".
     */
    private void unFollow(String id, String oid,
                                Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id", id);
            jsonData.put("otherId", oid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "unFollow", jsonData.toString(), listener,
                errorListener);
    }


    /**
     * Code 200 refreshes the contact lists and reports true with the refresh's code, as follow
     * does. Unlike follow, code 600 here is a success carrying false rather than an error.
     */
    public void unFollow(String oid,
                         final ResponseListener<Boolean> responseListener) {
        unFollow(getLoginedUserMod().getId(), oid, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");

                    Log.v(TAG, "unFollow=" + response.toString());
                    switch (code) {
                        case 200:
                            // Success is reported only from the refresh callback, so once the
                            // caller hears true, the removed relation is already gone from the
                            // local lists.
                            getContactsArray(new ResponseListener<List<ContactListItemMod>>() {
                                @Override
                                public void onSuccess(int code, List<ContactListItemMod> contactListItemMods) {
                                    responseListener.onSuccess(code, true);
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    responseListener.onError(error);
                                }
                            });

                            break;
                        case 600:
                            responseListener.onSuccess(code, false);
                            break;
                        default:
                            responseListener.onError(new VolleyError("未知错误！"));
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(new VolleyError(e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, volleyError.getMessage(), volleyError);
                responseListener.onError(volleyError);
            }
        });
    }

    /**
     * Reads the signed-in user twice, once for the id and once for the phone number, and nests the
     * contacts array directly into the body. It goes through APIManager.upload, whose listener
     * receives the reply as a String rather than a JSONObject.
     */
    public void uploadContactList(JSONArray contacts,
                               Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id", getLoginedUserMod().getId());
            jsonData.put("tel", getLoginedUserMod().getTel());
            jsonData.put("contacts",contacts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.upload(C, "uploadContactList",
                jsonData.toString(), listener,
                errorListener);
    }

    /**
     * Sends the full editable profile of the given user. education travels as a JSON string value,
     * not as a nested array, and an absent or empty list is sent as the literal "[]", so the
     * server gets a string in both cases.
     */
    private void updateUserInfo(String id,  UserMod userMod,
                                    Response.Listener<String> listener,
                                    Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            Gson gson = new Gson();
            jsonData.put("id", id);
            jsonData.put("regId", userMod.getRegId());
            jsonData.put("uname", userMod.getUname());
            jsonData.put("sex", userMod.getSex());
            // deviceId is taken from the user's regId here, not from AppContext.REG_ID as in the
            // WeChat login.
            jsonData.put("deviceId", userMod.getRegId());
            // phoneModel and version come from AppUtils at send time, so every profile update also
            // reports the current device and app version.
            jsonData.put("phoneModel", AppUtils.getPhoneName());
            jsonData.put("version", AppUtils.getAppVersionName(mContext));
            if (userMod.getEducation() != null && userMod.getEducation().size() > 0) {
                jsonData.put("education", gson.toJson(userMod.getEducation()));
            } else {
                jsonData.put("education", "[]");
            }
            jsonData.put("platform", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.upload(C, "updateUserInfo", jsonData.toString(), listener,
                errorListener);
    }

    /**
     * Resends the whole stored profile with listeners that do nothing, so neither success nor
     * failure is reported or retried.
     */
    public void updateRegId() {
        // getLoginedUserMod is parsed twice here, and the two calls return separate objects with
        // the same data.
        updateUserInfo(getLoginedUserMod().getId(), getLoginedUserMod(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }

    /**
     * Sends the same request as updateUserInfo(ResponseListener) and handles the reply the same
     * way: the String reply is parsed as JSON, and code 200 reports "ok". Education changes must
     * be saved into the stored user first, because the request is built from getLoginedUserMod.
     */
    public void updateEducation(final ResponseListener<String> responseListener) {
        updateUserInfo(getLoginedUserMod().getId(), getLoginedUserMod(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // upload delivers a String, so the reply is parsed here, and malformed
                            // text reaches onError through JSONException.
                            JSONObject jsonResponse = new JSONObject(response);
                            int code = jsonResponse.getInt("code");
                            switch (code) {
                                case 200:
                                    responseListener.onSuccess(200, "ok");
                                    break;
                                default:
                                    responseListener.onError(new VolleyError("未知错误！"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            responseListener.onError(new VolleyError(e.getMessage()));
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        responseListener.onError(volleyError);
                    }
                });
    }

    /**
     * Sends whatever profile is currently stored; callers must save their edits through
     * saveLoginedUserMod before calling, or the old values are sent.
     */
    public void updateUserInfo(final ResponseListener<String> responseListener) {
        updateUserInfo(getLoginedUserMod().getId(), getLoginedUserMod(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            int code = jsonResponse.getInt("code");
                            switch (code) {
                                case 200:
                                    responseListener.onSuccess(200, "ok");
                                    break;
                                default:
                                    responseListener.onError(new VolleyError("未知错误！"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            responseListener.onError(new VolleyError(e.getMessage()));
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        responseListener.onError(volleyError);
                    }
                });
    }


    /**
     * Sends only the user id; the public overload supplies the signed-in user's id.
     */
    private void getBisFriend(String id, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id",id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getBisFriend", jsonData.toString(), listener,
                errorListener);
    }

    /**
     * Code 200 passes the content array to onSuccess unchanged; no local list is updated. Calling
     * this with no signed-in user throws before any request is sent.
     */
    public void getBisFriend(final ResponseListener<JSONArray> responseListener) {
        getBisFriend(getLoginedUserMod().getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");

                    switch (code) {
                        case 200:
                            JSONArray list = response.getJSONArray("content");
                            responseListener.onSuccess(code, list);
                            break;

                        default:
                            responseListener.onError(new VolleyError("未知错误！"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(new VolleyError(e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                responseListener.onError(volleyError);
            }
        });
    }

    /**
     * Sends only the user id; the public overload below supplies the signed-in user's id.
     */
    private void getInviteContacts(String id, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getInviteContacts", jsonData.toString(),
                listener,
                errorListener);
    }

    /**
     * Same shape as getBisFriend: code 200 passes the raw content array on and leaves local state
     * unchanged. A missing content array reaches onError.
     */
    public void getInviteContacts(final ResponseListener<JSONArray> responseListener) {
        getInviteContacts(getLoginedUserMod().getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");

                    switch (code) {
                        case 200:
                            responseListener.onSuccess(code, response.getJSONArray("content"));
                            break;

                        default:
                            responseListener.onError(new VolleyError("未知错误！"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(new VolleyError(e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                responseListener.onError(volleyError);
            }
        });
    }

    /**
     * The signed-in user goes in "id" and the contact being renamed in "setId". A blank remark is
     * sent as given, and the public overload then treats it as a removal locally.
     */
    private void updateRemark(String oid, String remark,
                              Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id", getLoginedUserMod().getId());
            jsonData.put("setId", oid);
            jsonData.put("remark", remark);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "updateRemark", jsonData.toString(),
                listener,
                errorListener);
    }


    /**
     * Changes the remark on the server first and mirrors it locally only after code 200, so a
     * failed request leaves the local map unchanged.
     */
    public void updateRemark(final String oid, final String remark,
                             final ResponseListener<Boolean> responseListener) {
        updateRemark(oid, remark, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    switch (code) {
                        case 200:
                            // onSuccess runs before the local map changes, so a getRemark(oid)
                            // call made inside the callback still returns the previous remark.
                            responseListener.onSuccess(code, true);
                            insertToUserRemarkMap(oid, remark);
                            break;

                        default:
                            responseListener.onError(new VolleyError("未知错误！"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseListener.onError(new VolleyError(e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                responseListener.onError(volleyError);
            }
        });
    }

    /**
     * A blank remark removes the entry, so handleContactsArrayData falls back to the server name
     * on the next refresh; any other value replaces the entry. Either way, the whole map is
     * persisted.
     */
    private void insertToUserRemarkMap(String oid, String remark) {
        if (StringUtils.isBlank(remark)) {
            mContext.getUserRemarkMap().remove(oid);
        } else {
            mContext.getUserRemarkMap().put(oid,remark);
        }
        saveUserRemarkMap();
    }

    /**
     * Writes the whole remark map under "mUserRemarkMap", locking this instance as the other save
     * methods do.
     */
    private synchronized void saveUserRemarkMap() {
        PreferencesUtils.putString(
                mContext,
                "mUserRemarkMap",
                gson.toJson(mContext.getUserRemarkMap()));
    }

    /**
     * Sends only the user id; the public overload below supplies the signed-in user's id.
     */
    private void getRelatedUser(String id, Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getRelatedUser", jsonData.toString(),
                listener,
                errorListener);
    }

    /**
     * With no signed-in user nothing is sent and the listener is never called. On code 200 the
     * content is read with optJSONObject, so onSuccess can receive null, unlike getFollows, which
     * substitutes an empty value.
     */
    public void getRelatedUser(final ResponseListener<JSONObject> responseListener) {
        if (getLoginedUserMod() != null) {
            getRelatedUser(getLoginedUserMod().getId(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");

                        switch (code) {
                            case 200:
                                responseListener.onSuccess(code, response.optJSONObject("content"));
                                break;

                            default:
                                responseListener.onError(new VolleyError("未知错误！"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        responseListener.onError(new VolleyError(e.getMessage()));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    responseListener.onError(volleyError);
                }
            });
        }
    }

    /**
     * id is the user whose list is fetched, selfId is the viewer, and lastUid is the paging cursor
     * passed through as given.
     */
    private void getFollows(String id, String selfId, String lastUid,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id", id);
            jsonData.put("selfId", selfId);
            jsonData.put("lastUid", lastUid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getFollows", jsonData.toString(),
                listener,
                errorListener);
    }

    /**
     * Does nothing, without calling the listener, when no user is signed in. On code 200 a missing
     * or non-array content becomes an empty JSONArray, so onSuccess never receives null.
     */
    public void getFollows(String id, String lastUid, final ResponseListener<JSONArray>
            responseListener) {
        if (getLoginedUserMod() != null) {
            getFollows(id, getLoginedUserMod().getId(), lastUid, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");

                        switch (code) {
                            case 200:
                                // optJSONArray returns null instead of throwing, which is why the
                                // empty-array fallback below is needed.
                                JSONArray data = response.optJSONArray("content");
                                if (data == null) {
                                    data = new JSONArray();
                                }
                                responseListener.onSuccess(code, data);
                                break;

                            default:
                                responseListener.onError(new VolleyError("未知错误！"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        responseListener.onError(new VolleyError(e.getMessage()));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    responseListener.onError(volleyError);
                }
            });
        }
    }

    /**
     * Builds the same id, selfId and lastUid request as getFollows under the name "getFans".
     */
    private void getFans(String id, String selfId, String lastUid,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id", id);
            jsonData.put("selfId", selfId);
            jsonData.put("lastUid", lastUid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getFans", jsonData.toString(),
                listener,
                errorListener);
    }

    /**
     * Same flow and empty-array fallback as getFollows, for the follower list of the given user.
     */
    public void getFans(String id, String lastUid, final ResponseListener<JSONArray>
            responseListener) {
        if (getLoginedUserMod() != null) {
            getFans(id, getLoginedUserMod().getId(), lastUid, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");

                        switch (code) {
                            case 200:
                                JSONArray data = response.optJSONArray("content");
                                if (data == null) {
                                    data = new JSONArray();
                                }
                                responseListener.onSuccess(code, data);
                                break;

                            default:
                                responseListener.onError(new VolleyError("未知错误！"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        responseListener.onError(new VolleyError(e.getMessage()));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    responseListener.onError(volleyError);
                }
            });
        }
    }

    /**
     * Builds the same id, selfId and lastUid request as getFollows under the name "getFriends".
     */
    private void getFriends(String id, String selfId, String lastUid,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id", id);
            jsonData.put("selfId", selfId);
            jsonData.put("lastUid", lastUid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getFriends", jsonData.toString(),
                listener,
                errorListener);
    }

    /**
     * Same flow and empty-array fallback as getFollows; the full reply is also written to the
     * error log before it is parsed.
     */
    public void getFriends(String id,  String lastUid, final ResponseListener<JSONArray>
            responseListener) {
        if (getLoginedUserMod() != null) {
            getFriends(id, getLoginedUserMod().getId(), lastUid, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e(TAG, response.toString());
                    try {
                        int code = response.getInt("code");

                        switch (code) {
                            case 200:
                                JSONArray data = response.optJSONArray("content");
                                if (data == null) {
                                    data = new JSONArray();
                                }
                                responseListener.onSuccess(code, data);
                                break;

                            default:
                                responseListener.onError(new VolleyError("未知错误！"));
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        responseListener.onError(new VolleyError(e1.getMessage()));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    responseListener.onError(volleyError);
                }
            });
        }
    }

    /**
     * Uses "uid" rather than "id" for the signed-in user, and sends no selfId.
     */
    private void getRecommendFriends(String uid, String lastUid,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("uid", uid);
            jsonData.put("lastUid", lastUid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getRecommendFriends", jsonData.toString(),
                listener,
                errorListener);
    }

    /**
     * Pages with lastUid and falls back to an empty array when content is absent, as getFollows
     * does; nothing happens when no user is signed in.
     */
    public void getRecommendFriends(String lastUid, final ResponseListener<JSONArray>
            responseListener) {
        if (getLoginedUserMod() != null) {
            getRecommendFriends(getLoginedUserMod().getId(), lastUid, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e(TAG, response.toString());
                    try {
                        int code = response.getInt("code");

                        switch (code) {
                            case 200:
                                JSONArray data = response.optJSONArray("content");
                                if (data == null) {
                                    data = new JSONArray();
                                }
                                responseListener.onSuccess(code, data);
                                break;

                            default:
                                responseListener.onError(new VolleyError("未知错误！"));
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        responseListener.onError(new VolleyError(e1.getMessage()));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    responseListener.onError(volleyError);
                }
            });
        }
    }

    /**
     * id is the profile whose counts are requested, and selfId is the viewer.
     */
    private void getContactsCount(String id, String selfId,
                               Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id", id);
            jsonData.put("selfId", selfId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getContactsCount", jsonData.toString(),
                listener,
                errorListener);
    }

    /**
     * On code 200 a missing content becomes an empty JSONObject, so callers reading counts must
     * allow for absent keys rather than for null.
     */
    public void getContactsCount(String id, final ResponseListener<JSONObject>
            responseListener) {
        if (getLoginedUserMod() != null) {
            getContactsCount(id, getLoginedUserMod().getId(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e(TAG, response.toString());
                    try {
                        int code = response.getInt("code");

                        switch (code) {
                            case 200:
                                JSONObject data = response.optJSONObject("content");
                                if (data == null) {
                                    data = new JSONObject();
                                }
                                responseListener.onSuccess(code, data);
                                break;

                            default:
                                responseListener.onError(new VolleyError("未知错误！"));
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        responseListener.onError(new VolleyError(e1.getMessage()));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    responseListener.onError(volleyError);
                }
            });
        }
    }

    /**
     * Sends only the user id; the public overload below supplies the signed-in user's id.
     */
    private void getRemark(String id,
                               Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getRemark", jsonData.toString(),
                listener,
                errorListener);
    }

    /**
     * Fetches every remark the signed-in user has set and merges it into the local map. Entries
     * are only added or replaced, never removed, so a remark cleared elsewhere stays in the map
     * until updateRemark clears it here.
     */
    public void getRemark(final ResponseListener<JSONArray> responseListener) {
        if (getLoginedUserMod() != null) {
            getRemark(getLoginedUserMod().getId(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");
                        switch (code) {
                            case 200:
                                // onSuccess runs before the merge. If a later element lacks id or
                                // remark, the JSONException then triggers onError as well, and the
                                // entries merged up to that point stay in memory unsaved.
                                responseListener.onSuccess(code, response.getJSONArray("content"));
                                JSONArray jsonArray = response.getJSONArray("content");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String id = jsonArray.getJSONObject(i).getString("id");
                                    String name = jsonArray.getJSONObject(i).getString("remark");
                                    mContext.getUserRemarkMap().put(id, name);
                                }
                                saveUserRemarkMap();
                                break;

                            default:
                                responseListener.onError(new VolleyError("未知错误！"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        responseListener.onError(new VolleyError(e.getMessage()));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    responseListener.onError(volleyError);
                }
            });
        }
    }

    /**
     * Reads memory only and returns null when no remark is set; handleContactsArrayData relies on
     * this, using StringUtils.isBlank, to keep the server name.
     */
    public String getRemark(String id) {
        return mContext.getUserRemarkMap().get(id);
    }

    /**
     * Uses "uid" for the user and nests the tags array directly into the body.
     */
    private void addSelfTag(String uid, JSONArray tags,
                                  Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("uid", uid);
            jsonData.put("tags", tags);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "addSelfTag", jsonData.toString(),
                listener,
                errorListener);
    }

    /**
     * Code 200 reports the fixed string "OK". When no user is signed in, nothing is sent and the
     * listener is not called.
     */
    public void addSelfTag(JSONArray tags, final ResponseListener<String>
            responseListener) {
        if (getLoginedUserMod() != null) {
            addSelfTag(getLoginedUserMod().getId(), tags, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");

                        switch (code) {
                            case 200:
                                responseListener.onSuccess(code, "OK");
                                break;

                            default:
                                responseListener.onError(new VolleyError("未知错误！"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        responseListener.onError(new VolleyError(e.getMessage()));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    responseListener.onError(volleyError);
                }
            });
        }
    }

    /**
     * id is the profile owner, and selfid, sent as "selfId", is the viewer.
     */
    private void getHomePageInfo(String id, String selfid,
                                 Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id", id);
            jsonData.put("selfId", selfid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getHomePageInfo", jsonData.toString(),
                listener,
                errorListener);
    }

    /**
     * Code 200 passes content through optJSONObject, so onSuccess may receive null when the reply
     * has no object content.
     */
    public void getHomePageInfo(String id, final ResponseListener<JSONObject>
            responseListener) {
        if (getLoginedUserMod() != null) {
            getHomePageInfo(id, getLoginedUserMod().getId(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");

                        switch (code) {
                            case 200:
                                 responseListener.onSuccess(code, response.optJSONObject("content"));
                                break;

                            default:
                                responseListener.onError(new VolleyError("未知错误！"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        responseListener.onError(new VolleyError(e.getMessage()));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    responseListener.onError(volleyError);
                }
            });
        }
    }

    /**
     * Uses "uid" for the signed-in user and "otherId" for the target, the same key pair
     * noInterested uses.
     */
    private void dislike(String uid, String otherId,
                                 Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("uid", uid);
            jsonData.put("otherId", otherId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "dislike", jsonData.toString(),
                listener,
                errorListener);
    }

    /**
     * Fire-and-forget: both listeners ignore the result, and nothing is sent when no user is
     * signed in.
     */
    public void dislike(String otherId) {
        if (getLoginedUserMod() != null) {
            dislike(getLoginedUserMod().getId(), otherId, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });
        }
    }

    /**
     * Builds the same uid and otherId request as dislike under the name "noInterested".
     */
    private void noInterested(String uid, String otherId,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("uid", uid);
            jsonData.put("otherId", otherId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "noInterested", jsonData.toString(),
                listener,
                errorListener);
    }

    /**
     * Fire-and-forget like dislike; nothing is reported back and no local list changes.
     */
    public void noInterested(String otherId) {
        if (getLoginedUserMod() != null) {
            noInterested(getLoginedUserMod().getId(), otherId, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });
        }
    }

    /**
     * Keeps only characters in the regex range for common CJK ideographs and ASCII characters, in
     * their original order. For example, "Ann★" becomes "Ann". When nothing but whitespace or
     * nothing at all survives, it returns a fixed non-blank string, so the later index building
     * always has text.
     */
    public String dofilter(String str) {

        String str_Result = "";
        for (int z = 0; z < str.length(); z++) {
            // Works one UTF-16 char at a time, so both halves of a surrogate pair, as in emoji,
            // fail both checks and are dropped.
            String str_OneStr = str.substring(z, z + 1);
             //判断是否中文汉字
             if (str_OneStr.matches("[\u4e00-\u9fa5]+")) {
                 str_Result += str_OneStr;
             }else {
                 // Checked only when the CJK test fails; ASCII includes digits, punctuation and
                 // spaces, so these survive and can become the first character of an index.
                 if (str_OneStr.matches("[\\x00-\\x7F]+")) {
                     str_Result += str_OneStr;
                 }

             }
        }
        // Whitespace-only results count as blank too, because an ASCII space passes the filter
        // above.
        if (StringUtils.isBlank(str_Result)) {
            str_Result = "~#Young用户#~";
        }
        return str_Result;
    }


    /**
     * Returns 3 for a friend, 2 for a follower, 1 for someone the user follows and 0 when none
     * applies, checking only type 1 rows. Friends are checked first because a type-3 contact sits
     * in all three lists, so checking another list first would report 2 or 1 for a friend.
     */
    public int getRelationship(String oid) {
        for (int i = 0; i < mContext.getFriendList().size(); i++) {
            if (mContext.getFriendList().get(i).getType() == 1) {
                if (mContext.getFriendList().get(i).getId().equals(oid)) {
                    return 3;
                }
            }
        }
        for (int i = 0; i < mContext.getFollowerList().size(); i++) {
            if (mContext.getFollowerList().get(i).getType() == 1) {
                if (mContext.getFollowerList().get(i).getId().equals(oid)) {
                    return 2;
                }
            }
        }

        for (int i = 0; i < mContext.getFollowingList().size(); i++) {
            if (mContext.getFollowingList().get(i).getType() == 1) {
                if (mContext.getFollowingList().get(i).getId().equals(oid)) {
                    return 1;
                }
            }
        }
        return 0;
    }


    /**
     * Leaves the app for the login screen, stops MsgService, tells the server, and then clears the
     * stored user. isForce only adds an extra for the login screen to read.
     */
    public void loginOut(boolean isForce) {
        Intent intent = new Intent(mContext, LoginActivity.class);
        // CLEAR_TASK takes effect only together with NEW_TASK. NEW_TASK is also what allows
        // starting an activity from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isForce) {
            intent.putExtra("OTHER_DEVICE_LOGIN", "OTHER_DEVICE_LOGIN");
        }
        mContext.startActivity(intent);
        Intent intent1 = new Intent(mContext, MsgService.class);
        // Stops the service that loginWithWX starts on code 200.
        mContext.stopService(intent1);
        // The id is read before the stored user is cleared below; with the steps reversed,
        // getLoginedUserMod would no longer return this user. The reply is ignored.
        logout(getLoginedUserMod().getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        // Leaves the three contact lists, the user cache and the remark map untouched, so they
        // still hold the previous user's data.
        saveLoginedUserMod("");
    }

    /**
     * Sends only the user id; loginOut passes the id of the user being signed out.
     */
    private void logout(String id,
                          Response.Listener<JSONObject> listener,
                          Response.ErrorListener errorListener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "logout", jsonData.toString(), listener,
                errorListener);
    }

    /**
     * Persists each list under its own key, with the header rows included. The three lists are
     * written one after another, so another instance could read them while only some have been
     * written.
     */
    private synchronized void saveContacts() {
        PreferencesUtils.putString(
                mContext,
                "mFriendList",
                gson.toJson(mContext.getFriendList()));

        PreferencesUtils.putString(
                mContext,
                "mFollowerList",
                gson.toJson(mContext.getFollowerList()));

        PreferencesUtils.putString(
                mContext,
                "mFollowingList",
                gson.toJson(mContext.getFollowingList()));
    }

    /**
     * Unlike most calls here, selfId comes from the caller instead of the stored user, and the
     * reply goes unread to the raw listeners.
     */
    public void getSpecialRelation(String id,String selfId,
                            Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener){
        JSONObject para = new JSONObject();
        try {
            para.put("id",id);
            para.put("selfId",selfId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAPIManager.sendRequest(C, "getSpecialRelation", para.toString(),
                listener,
                errorListener);
    }
}
