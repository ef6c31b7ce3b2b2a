package com.telvora.telvora.manager;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvora.telvora.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's address book. Creating it reads every contact with a phone number and uploads them
 * (User/uploadContactList, each contact {"name", "num"}), so that the server can answer
 * User/getInviteContacts with the ones not on the app yet. Without the READ_CONTACTS permission,
 * or with no contacts, nothing is uploaded.
 */
public class ContactManager {

    private static final String TAG = "ContactManager";
    private Context mContext;
    private UserManager mUserManager;

    public ContactManager(Context context) {
        mContext = context.getApplicationContext();
        mUserManager = new UserManager(mContext);
        uploadContacts();
    }

    private JSONArray readContacts() {
        JSONArray contacts = new JSONArray();
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                String num = cursor.getString(1);
                if (StringUtils.isBlank(num)) {
                    continue;
                }
                JSONObject contact = new JSONObject();
                contact.put("name", name);
                // Spaces and dashes are dropped: "138-0013 8000" becomes "13800138000".
                contact.put("num", num.replaceAll("[^0-9+]", ""));
                contacts.put(contact);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "READ_CONTACTS not granted");
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contacts;
    }

    private void uploadContacts() {
        JSONArray contacts = readContacts();
        if (contacts.length() == 0) {
            return;
        }
        mUserManager.uploadContactList(contacts, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "uploadContactList=" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "uploadContactList failed", error);
            }
        });
    }
}
