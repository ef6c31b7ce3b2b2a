/*
 * Part of the stand-in backend's image host: points the Qiniu Android SDK (7.2.3) at it. A plain `new UploadManager()`
 * takes its upload addresses from Zone.zone0.up / upBackup; their final `address` fields are set here by reflection.
 * Give an IP address (127.0.0.1), not a host name: for a name the SDK's resolver would ask a public DNS server.
 */
package stub.server;

import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;

import java.lang.reflect.Field;
import java.net.URI;

public final class QiniuHost {
    private QiniuHost() {
    }

    /** e.g. QiniuHost.use(server.getApiUrl()); run before the first upload. */
    public static void use(String baseUrl) throws ReflectiveOperationException {
        Field address = ServiceAddress.class.getField("address");
        address.setAccessible(true);
        address.set(Zone.zone0.up, URI.create(baseUrl));
        address.set(Zone.zone0.upBackup, URI.create(baseUrl));
    }
}
