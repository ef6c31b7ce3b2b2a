// Stand-in for the TuSDK image SDK (org.lasque.tusdk): an album picture, named by its file path.
package org.lasque.tusdk.core.utils.sqllite;

public class ImageSqlInfo {
    public String path;

    public ImageSqlInfo(String path) {
        this.path = path;
    }
}
