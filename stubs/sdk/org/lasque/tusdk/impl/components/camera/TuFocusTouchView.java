// Stand-in for the TuSDK image SDK (org.lasque.tusdk): the tap-to-focus overlay of the camera. The
// stand-in camera has no focus, so there is no overlay layout (id 0).
package org.lasque.tusdk.impl.components.camera;

public class TuFocusTouchView {
    public static int getLayoutId() {
        return 0;
    }
}
