// Stand-in for the TuSDK image SDK (org.lasque.tusdk): the picture a camera or component hands back.
package org.lasque.tusdk.core;

import android.graphics.Bitmap;

import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;

import java.io.File;

public class TuSdkResult {
    public Bitmap image;
    public File imageFile;
    public ImageSqlInfo imageSqlInfo;
}
