package com.telvora.telvora;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvora.telvora.activity.ActivityMainActivity;
import com.telvora.telvora.manager.PostManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.navi.MyCameraActivity;
import com.telvora.telvora.post.PostVoiceActivity;
import com.telvora.telvora.research.ResearchDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * First step of a new post from the feed: pick one of the channels the user may post into, or
 * none, then go on to the camera (photo post) or the recorder (voice post). The chosen channel id
 * is left in ResearchDetailActivity.CID, which the post call sends as channelId.
 */
public class ChoosePostChannelActivity extends BaseActivity {
    private ListView mListView;
    /** Row 0 is "no channel"; row i + 1 is channel i. */
    private List<String> mTitles = new ArrayList<>();
    private List<String> mIds = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_post_channel);
        mListView = (ListView) findViewById(R.id.data);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mTitles.add("不选择频道");
        mIds.add(null);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, mTitles);
        mListView.setAdapter(mAdapter);
        mListView.setItemChecked(0, true);

        String uId = new UserManager(getApplicationContext()).getLoginedUserMod().getId();
        new PostManager(this).getOptionalChannels(uId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optInt("code") != 200) {
                    return;
                }
                JSONArray channels = response.optJSONArray("content");
                if (channels == null) {
                    return;
                }
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject channel = channels.optJSONObject(i);
                    if (channel != null) {
                        mIds.add(channel.optString("id"));
                        mTitles.add(channel.optString("title"));
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ChoosePostChannelActivity.this, "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Sets the channel of the coming post; a post from here belongs to no campaign. */
    private void useChosenChannel() {
        int position = mListView.getCheckedItemPosition();
        ResearchDetailActivity.CID = position > 0 ? mIds.get(position) : null;
        ActivityMainActivity.AID = "";
    }

    public void onClickPhoto(View view) {
        useChosenChannel();
        Intent intent = new Intent(this, MyCameraActivity.class);
        intent.putExtra("isCanBack", true);
        startActivity(intent);
        finish();
    }

    public void onClickVoice(View view) {
        useChosenChannel();
        startActivity(new Intent(this, PostVoiceActivity.class));
        finish();
    }

    public void onClickBack(View view) {
        finish();
    }
}
