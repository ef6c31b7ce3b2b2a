/*
 * Shows a two-choice sex picker for the logged-in user and saves the choice to the server.
 * onCreateView reads the stored user from UserManager to mark the current choice, then wires each
 * row to clickCheck. clickCheck moves the checkmark at once and sends the new value through
 * APIManager. Only a reply with code 200 writes the value back into the stored user and leaves the
 * screen by popping the back stack.
 */
package com.telvora.telvora.userpage;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvora.telvora.R;
import com.telvora.telvora.manager.APIManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.UserMod;
import com.telvora.telvora.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SexFragment extends Fragment {

    private ImageView checkMale, checkFemale;

    private UserManager userManager;

    private ProgressDialog mProgressDialog;

    /**
     * Starting selection read from the stored user: 1 when its sex is "1", 0 for any other value;
     * only onCreateView uses it, to pick which checkmark starts visible.
     */
    private int current = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sex, container, false);

        View backView = view.findViewById(R.id.back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        userManager = new UserManager(getActivity());
        UserMod userMod = userManager.getLoginedUserMod();
        // Any stored value other than "1", including the "2" that the female row saves, falls to 0
        // and shows the female checkmark.
        if (userMod.getSex().equals("1")) {
            current = 1;
        } else {
            current = 0;
        }

        checkMale = (ImageView) view.findViewById(R.id.check_male);
        checkFemale = (ImageView) view.findViewById(R.id.check_female);

        // Only one checkmark is made visible here; the other keeps whatever visibility the layout
        // gives it.
        if (current == 1) {
            checkMale.setVisibility(View.VISIBLE);
        } else {
            checkFemale.setVisibility(View.VISIBLE);
        }

        View maleLayout =view.findViewById(R.id.male_layout);
        View femaleLayout =view.findViewById(R.id.female_layout);

        maleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Male is sent as 1 and female as 2, and that number becomes the saved sex string.
                clickCheck(1);
            }
        });

        femaleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCheck(2);
            }
        });

        return view;
    }

    private void clickCheck(final int check) {

        // Both marks are hidden first so exactly one shows after the tap, and this happens before
        // the server answers.
        checkMale.setVisibility(View.GONE);
        checkFemale.setVisibility(View.GONE);
        if (check == 1) {
            checkMale.setVisibility(View.VISIBLE);
        } else {
            checkFemale.setVisibility(View.VISIBLE);
        }

        // The dialog is dismissed on every reply, success or failure, and in the error listener.
        mProgressDialog = ProgressDialog.show(getActivity(), null, "正在保存...");
        // Rereads the stored user at tap time so the request carries its current id and the
        // success path saves back that copy with only sex changed.
        final UserMod userMod = userManager.getLoginedUserMod();
        String controller = "User";
        String method = "updateUserInfo";
        String p;
        try {
            JSONObject para = new JSONObject();
            para.put("id", userMod.getId());
            // The int is sent as a string, e.g. check 2 becomes "2", the same string form that
            // onCreateView compares against.
            para.put("sex", "" + check);
            p = para.toString();

            APIManager.getInstance().sendRequest(controller, method, p, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {

                        // Only code 200 counts as success; any other code, or a reply without an
                        // int code (JSONException), shows the failure toast and keeps the fragment
                        // open.
                        if (response.getInt("code") == 200) {
                            // Local storage changes only after the server accepts, so a failed
                            // save leaves the stored sex as it was even though the checkmark
                            // already moved.
                            userMod.setSex("" + check);
                            userManager.saveLoginedUserMod(userMod);
                            ToastUtils.show(getActivity(), "保存成功");
                            mProgressDialog.dismiss();
                            getFragmentManager().popBackStack();
                        } else {
                            ToastUtils.show(getActivity(), "保存失败");
                            mProgressDialog.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.show(getActivity(), "保存失败");
                        mProgressDialog.dismiss();
                    }
                }
            },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getActivity(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                        mProgressDialog.dismiss();
                        Log.e("TAG",error.getMessage(), error);
                    }
                });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
