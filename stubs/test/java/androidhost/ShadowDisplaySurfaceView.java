// Stand-in for the phone's display behind the ML camera's SurfaceView (com.rennedor.images.SurfaceView):
// Robolectric's SurfaceHolder gives no Canvas, so here lockCanvas() gives a Canvas over a bitmap the size
// of the view, unlockCanvasAndPost() keeps that bitmap as the frame on screen, and the view shows it (as its
// foreground, drawn over the view like the surface would be).
package androidhost;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceHolder;

import com.rennedor.images.SurfaceView;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
    private Bitmap locked;
    /** The frame last posted, the one the screen shows. */
    public volatile Bitmap shown;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            if (realView.getWidth() == 0 || realView.getHeight() == 0) {
                return null;
            }
            locked = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(locked);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            Bitmap frame = locked;
            shown = frame;
            realView.post(() -> realView.setForeground(new BitmapDrawable(realView.getResources(), frame)));
        }
    };

    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
