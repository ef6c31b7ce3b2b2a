// Stand-in for the Umeng update SDK (com.umeng.update): the listener told which button of the
// update dialog (UpdateDialogActivity) was pressed: 5 update, 6 not now, 7 ignore.
package com.umeng.update;

public interface UmengDialogButtonListener {
    void onClick(int status);
}
