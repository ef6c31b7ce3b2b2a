// Stand-in for the TuSDK image SDK (org.lasque.tusdk): the album (photo picker) component. There
// is no photo library here: when the album screen is first shown it picks one placeholder picture
// (640x480, one solid colour, written to the cache folder) and hands it to the delegate, with the
// album screen as lastFragment, so callers can push an editor onto it.
package org.lasque.tusdk.impl.components;

import android.app.Activity;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.StandInAnswerFragment;
import org.lasque.tusdk.core.utils.StandInImages;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.impl.components.base.TuSdkComponent;

public class TuAlbumComponent extends TuSdkComponent {
    private static final int PICTURE_COLOR = 0xFF66BB6A;

    public TuAlbumComponent(Activity activity, TuSdkComponentDelegate delegate) {
        super(activity, delegate);
    }

    @Override
    public void showComponent() {
        AlbumFragment fragment = new AlbumFragment();
        fragment.mComponent = this;
        presentFragment(fragment);
    }

    public static class AlbumFragment extends StandInAnswerFragment {
        private TuAlbumComponent mComponent;

        @Override
        protected boolean canAnswer() {
            return mComponent != null;
        }

        @Override
        protected void answer() {
            TuSdkResult result = new TuSdkResult();
            result.image = StandInImages.solid(640, 480, PICTURE_COLOR);
            result.imageFile = StandInImages.saveToCache(getActivity(), result.image, "album_");
            if (result.imageFile != null) {
                result.imageSqlInfo = new ImageSqlInfo(result.imageFile.getPath());
            }
            mComponent.notifyComponentFinished(result, null, this);
        }
    }
}
