// Stand-in for the TuSDK image SDK (org.lasque.tusdk): the options of the editor component.
package org.lasque.tusdk.impl.components;

import org.lasque.tusdk.impl.components.edit.TuEditEntryOption;

public class TuEditComponentOption {
    private final TuEditEntryOption mEditEntryOption = new TuEditEntryOption();

    public TuEditEntryOption editEntryOption() {
        return mEditEntryOption;
    }
}
