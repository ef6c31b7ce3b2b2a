/*
 * Enables logging at application creation, then starts preloading with the application context and
 * a key.
 */
package org.lasque.tusdk;

import org.lasque.tusdk.core.TuSdkApplication;

public class TuApplication extends TuSdkApplication {
    @Override
    public void onCreate() {
        // The parent setup runs first, before logging and preloading are configured.
        super.onCreate();
        setEnableLog(true);
        initPreLoader(this.getApplicationContext(), "YOUR_TUSDK_APP_KEY");
    }
}
