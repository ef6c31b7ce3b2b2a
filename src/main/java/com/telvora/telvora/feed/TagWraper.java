/*
 * Mutable holder for the tag count and summed count, kept as strings, alongside optional views
 * that TagCloud.initView updates when they are set.
 */
package com.telvora.telvora.feed;

import android.view.View;
import android.widget.TextView;

public class TagWraper {
    public String upNum;
    public String tagNum;
    public TextView TvUpNum;
    public TextView TvTagNum;
    public View tagLayout;


    public TagWraper(String mUpNum, String mTagNum, TextView tvUpNum, TextView tvTagNum, View tagLayout) {
        this.upNum = mUpNum;
        this.tagNum = mTagNum;
        TvUpNum = tvUpNum;
        TvTagNum = tvTagNum;
        this.tagLayout = tagLayout;
    }
}
