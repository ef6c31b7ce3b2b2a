// Stand-in for the TuSDK image SDK (org.lasque.tusdk): the options of the editor's first screen.
// The stand-in editor neither saves to the album nor has stickers, so they change nothing.
package org.lasque.tusdk.impl.components.edit;

public class TuEditEntryOption {
    private boolean mSaveToAlbum;
    private boolean mEnableSticker;

    public void setSaveToAlbum(boolean saveToAlbum) {
        mSaveToAlbum = saveToAlbum;
    }

    public void setEnableSticker(boolean enableSticker) {
        mEnableSticker = enableSticker;
    }
}
