// Stand-in for the TuSDK image SDK (org.lasque.tusdk): the entry point that makes the camera and
// the album and editor components (see TuSdkCamera, TuAlbumComponent, TuEditComponent).
package org.lasque.tusdk.core;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import org.lasque.tusdk.core.utils.hardware.TuSdkCamera;
import org.lasque.tusdk.impl.components.TuAlbumComponent;
import org.lasque.tusdk.impl.components.TuEditComponent;
import org.lasque.tusdk.impl.components.base.TuSdkComponent;

public class TuSdk {

    /** @param facing 0 back camera, 1 front camera */
    public static TuSdkCamera camera(Context context, int facing, RelativeLayout holder) {
        return new TuSdkCamera(context, facing, holder);
    }

    public static TuAlbumComponent albumCommponent(Activity activity,
                                                   TuSdkComponent.TuSdkComponentDelegate delegate) {
        return new TuAlbumComponent(activity, delegate);
    }

    public static TuEditComponent editCommponent(Activity activity,
                                                 TuSdkComponent.TuSdkComponentDelegate delegate) {
        return new TuEditComponent(activity, delegate);
    }
}
