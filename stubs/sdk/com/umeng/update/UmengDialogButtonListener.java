// Stand-in for the Umeng update SDK (com.umeng.update): the listener told which button of the
// update dialog was pressed. The stand-in never shows that dialog, so it is never called.
package com.umeng.update;

public interface UmengDialogButtonListener {
    void onClick(int status);
}
