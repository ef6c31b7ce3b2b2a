package com.telvora.telvora.manager;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.picasso.Picasso;
import com.telvora.telvora.AppContext;
import com.telvora.telvora.R;

import java.util.Random;

public class ImageManager {

    public static String IMG_DOMAIN = APIManager.IMG_DOMAIN;
    private AppContext mAppContext;
    private DisplayImageOptions mImgOptions;
    private String suffix;
    private Random mRandom = new Random();
    private static final String TAG = "ImageManager";

    public ImageManager(Context context) {
        mImgOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).showImageOnLoading(R.color.img_bg).resetViewBeforeLoading(true).build();
        mAppContext = (AppContext) context.getApplicationContext();
    }

    public ImageManager(Context context, String size) {
        suffix = "?imageView2/2/w/" + size;
        mImgOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).showImageOnLoading(R.color.img_bg).resetViewBeforeLoading(true).build();
        mAppContext = (AppContext) context.getApplicationContext();
    }

    public ImageManager(Context context, boolean isGif) {
        mImgOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).showImageOnLoading(R.color.img_bg).build();
        mAppContext = (AppContext) context.getApplicationContext();
    }

    public void displayImage(String img, ImageView iv) {
        String loadImg = IMG_DOMAIN + img;
        if (suffix != null) {
            loadImg = loadImg + suffix;
        }
        ImageLoader.getInstance().displayImage(loadImg, iv, mImgOptions);
    }

    public void displayThumbImageUIL(String img, ImageView iv) {
        String url = IMG_DOMAIN + img;
        ImageLoader.getInstance().displayImage(url, iv, mImgOptions);
    }

    public void displayThumbImageUIL(String img, ImageView iv, int w) {
        String param = "?imageView2/2/w/" + w;
        String url = IMG_DOMAIN + img + param;
        ImageLoader.getInstance().displayImage(url, iv, mImgOptions);
    }

    public void displayBigImage(String img, ImageView iv, int width) {
        Log.v("width", iv.getWidth() + " " + iv.getMeasuredWidth());
        String url = IMG_DOMAIN + img;
        int w = 720;
        if (width > 720) {
            w = 1080;
        }
        String param = "?imageView2/2/w/" + w;
        url = url + param;
        Picasso.with(mAppContext).load(url).placeholder(R.color.img_bg).error(R.color.img_bg).into(iv);
    }

    public void displayBigImageUIL(String img, ImageView iv) {
        String url = IMG_DOMAIN + img;
        String param = "?imageView2/2/w/1080";
        url = url + param;
        ImageLoader.getInstance().displayImage(url, iv, mImgOptions);
    }

    public void displayThumbImage(String img, ImageView iv) {
        String url = IMG_DOMAIN + img;
        Picasso.with(mAppContext).load(url).placeholder(R.color.img_bg).error(R.color.img_bg).into(iv);
    }

    public void displayThumbImage(String img, ImageView iv, int w) {
        String param = "?imageView2/2/w/" + w;
        String url = IMG_DOMAIN + img + param;
        Picasso.with(mAppContext).load(url).placeholder(R.color.img_bg).error(R.color.img_bg).into(iv);
    }

    public void displayAvatar(String img, ImageView iv) {
        String url = IMG_DOMAIN + img;
        Picasso.with(mAppContext).load(url).placeholder(R.drawable.default_user_pic).error(R.drawable.default_user_pic).into(iv);

    }

    public void displayAvatar(String img, ImageView iv, int w) {
        String param = "?imageView2/2/w/" + w;
        String url = IMG_DOMAIN + img + param;
        Picasso.with(mAppContext).load(url).placeholder(R.drawable.default_user_pic).error(R.drawable.default_user_pic).into(iv);

    }

    public void displayUserAvatar(String imgUrl, ImageView iv, ImageLoadingListener listener) {
        String url = IMG_DOMAIN + imgUrl;

        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).showImageOnLoading(R.drawable.default_user_pic).resetViewBeforeLoading(true).build();

        ImageLoader.getInstance().displayImage(url, iv, options, listener);
    }

    public void displayImageWithBg(String imageUrl, ImageView iv, int w) {
        int num = mRandom.nextInt(4);
        int color = 0x00;
        switch (num % 4) {
            case 0:
                color = R.color.img_bg_qing1;
                break;
            case 1:
                color = R.color.img_bg_qing2;
                break;
            case 2:
                color = R.color.img_bg_qing3;
                break;
            case 3:
                color = R.color.img_bg_qing4;
                break;
            default:
                break;
        }
        Picasso.with(mAppContext).load(imageUrl).placeholder(color).error(color).into(iv);
    }

    public void displayImageWithBg(String img, ImageView iv, int h, int w) {
        int num = mRandom.nextInt(4);
        int color = 0x00;
        switch (num % 4) {
            case 0:
                color = R.color.img_bg_qing1;
                break;
            case 1:
                color = R.color.img_bg_qing2;
                break;
            case 2:
                color = R.color.img_bg_qing3;
                break;
            case 3:
                color = R.color.img_bg_qing4;
                break;
            default:
                break;
        }
        String param = "?imageView2/2/w/" + w;
        String url = IMG_DOMAIN + img + param;
        Picasso.with(mAppContext).load(url).placeholder(color).error(color).into(iv);
    }
}
