/*
 * Nickname editor shown as a fragment; onCreateView builds the view, fills the field from the
 * stored user and wires the back and save buttons. save() validates the text, posts the id and the
 * new uname to the User/updateUserInfo API and keeps a progress dialog in a field that both Volley
 * callbacks dismiss. Only a 200 answer rewrites the stored UserMod and pops the back stack; a
 * refusal or network error leaves the screen open with a toast.
 */
package com.telvora.telvora.userpage;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.util.StringUtils;
import com.telvora.telvora.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the logged-in user's nickname. The new name goes to the server first; the stored user is
 * changed only after the server confirms it, then the fragment pops back to EditMainFragment,
 * whose onStart shows the new name.
 */
public class NickNameFragment extends Fragment {

    private EditText mEtNickName;
    private UserManager mUserManager;
    private ProgressDialog mProgressDialog;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public NickNameFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nick_name, container, false);
        // getActivity() is non-null by the time onCreateView runs, so the manager is built here.
        mUserManager = new UserManager(getActivity());
        mEtNickName = (EditText) view.findViewById(R.id.et_nickname);
        mEtNickName.setText(mUserManager.getLoginedUserMod().getUname());
        // Puts the cursor at the end of the prefilled name.
        mEtNickName.setSelection(mEtNickName.getText().length());

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving; nothing is sent or stored.
                getFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return view;
    }

    private void save() {
        final String uname = mEtNickName.getText().toString().trim();
        // The text is trimmed first, so a name made only of spaces is rejected here as well as an
        // empty one.
        if (StringUtils.isBlank(uname)) {
            ToastUtils.show(getActivity(), "请输入昵称~");
            return;
        }
        // Captured as final for the callback, which serializes this same snapshot and replaces
        // only uname.
        final UserMod userMod = mUserManager.getLoginedUserMod();
        JSONObject para = new JSONObject();
        // put throws only for a null key or a non-finite number, and neither occurs with these
        // string values.
        try {
            para.put("id", userMod.getId());
            para.put("uname", uname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mProgressDialog = ProgressDialog.show(getActivity(), null, "保存中...");
        APIManager.getInstance().sendRequest("User", "updateUserInfo", para.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mProgressDialog.dismiss();
                        // Anything but 200 counts as a failure and leaves the stored user as it
                        // was.
                        if (response.optInt("code") != 200) {
                            ToastUtils.show(getActivity(), "保存失败，请稍后再试");
                            return;
                        }
                        try {
                            // UserMod has no setter for the name, so the stored record is edited
                            // as JSON.
                            JSONObject userJson = new JSONObject(new Gson().toJson(userMod));
                            userJson.put("uname", uname);
                            // Stored only after the server accepted the name, so the local record
                            // matches what the server holds.
                            mUserManager.saveLoginedUserMod(userJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ToastUtils.show(getActivity(), "保存成功");
                        // Returns to the fragment below on the back stack.
                        getFragmentManager().popBackStack();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure keeps the typed name in the field, so the user can tap
                        // save again.
                        mProgressDialog.dismiss();
                        ToastUtils.show(getActivity(), "网络错误,请检查网络连接");
                    }
                });
    }
}
