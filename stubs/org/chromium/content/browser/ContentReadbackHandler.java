// Stand-in for the engine's readback of a tab's pixels (the renderer is not rebuilt here): the
// screenshot is the view drawn into a bitmap, handed over on the main thread.
package org.chromium.content.browser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class ContentReadbackHandler {

    public interface GetBitmapCallback {
        void onFinishGetBitmap(Bitmap bitmap);
    }

    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public void getContentBitmapAsync(View view, final GetBitmapCallback callback) {
        Bitmap bitmap = null;
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
        }
        final Bitmap result = bitmap;
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFinishGetBitmap(result);
            }
        });
    }
}
