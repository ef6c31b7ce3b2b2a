// Stand-in for the TuSDK image SDK (org.lasque.tusdk): camera facts. The stand-in camera
// (TuSdkCamera) has a back and a front side.
package org.lasque.tusdk.core.utils.hardware;

public class CameraHelper {
    public static int cameraCounts() {
        return 2;
    }
}
