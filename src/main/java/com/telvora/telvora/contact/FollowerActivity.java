package com.telvora.telvora.contact;

import com.telvora.telvora.AppContext;
import com.telvora.telvora.model.ContactListItemMod;

import java.util.List;

/**
 * The users who follow the logged-in user, from AppContext; shown like FollowingActivity.
 */
public class FollowerActivity extends FollowingActivity {

    @Override
    protected String getListTitle() {
        return "关注我的";
    }

    @Override
    protected List<ContactListItemMod> getList() {
        return ((AppContext) getApplicationContext()).getFollowerList();
    }
}
