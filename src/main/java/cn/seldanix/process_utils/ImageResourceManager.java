package cn.seldanix.process_utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.WeakHashMap;

/**
 * Loads images into a FrameLayout as its child 0 ImageView, and frees them again.
 * Only bitmaps this class decoded itself (resource, file, URL) are ever recycled, never a bitmap a
 * caller handed in with loadImageFromBitmap.
 */
public class ImageResourceManager {
    private static final String TAG = "ImageResourceManager";

    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final int READ_TIMEOUT_MS = 15 * 1000;

    /** Tag of an ImageView whose bitmap was decoded here and may be recycled. */
    private static final Object OWNED_BITMAP = new Object();

    private static ImageResourceManager sInstance = null;

    private final Context mContext;
    private final Handler mMainThreadHandler;
    /** The URL load each frame is waiting for; an unload or a newer load replaces it. */
    private final WeakHashMap<FrameLayout, Object> mPendingUrlLoads = new WeakHashMap<FrameLayout, Object>();

    private ImageResourceManager(Context context, Handler main_handler) {
        mContext = context;
        mMainThreadHandler = main_handler;
    }

    /** Makes the instance getInstance returns; a new call replaces the old one. */
    public static void initial(Context context, Handler main_handler) {
        // Not synchronized. getInstance returns null until this has run once.
        sInstance = new ImageResourceManager(context, main_handler);
    }

    public static ImageResourceManager getInstance() {
        return sInstance;
    }

    /** Loads a drawable resource; id 0 loads nothing. */
    public void loadImage(FrameLayout container, int res_id) {
        if (res_id == 0) {
            return;
        }
        // Tagged as owned when decoded here, so unloadImage(container, true) may recycle it.
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), res_id);
        if (bitmap != null) {
            showImage(container, new BitmapDrawable(mContext.getResources(), bitmap), true);
        } else {
            // Not a bitmap (e.g. an XML drawable): shown as it is and never recycled.
            showImage(container, mContext.getResources().getDrawable(res_id), false);
        }
    }

    /** Shows a caller's bitmap; it is never recycled here. */
    public void loadImageFromBitmap(FrameLayout container, Bitmap bitmap) {
        showImage(container, new BitmapDrawable(mContext.getResources(), bitmap), false);
    }

    /** Loads an image file; nothing is shown when it cannot be decoded. */
    public void loadImageFromFile(FrameLayout container, String path) {
        // Null for a missing file as well as an undecodable one.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Log.e(TAG, "loadImageFromFile(): cannot decode " + path);
            return;
        }
        showImage(container, new BitmapDrawable(mContext.getResources(), bitmap), true);
    }

    /** Fetches the image on a worker thread and shows it on the main thread, unless the frame was unloaded meanwhile. */
    public void loadImageFromUrl(final FrameLayout container, final String url) {
        // A fresh token per call, so only the newest load for a frame matches when its result
        // arrives.
        final Object request = new Object();
        mPendingUrlLoads.put(container, request);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread and yields null on any failure.
                final Bitmap bitmap = fetchBitmap(url);
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Superseded by a newer load, an unload or a direct show. The bitmap was
                        // decoded here and is shown nowhere, so it is recycled at once.
                        if (mPendingUrlLoads.get(container) != request) {
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        mPendingUrlLoads.remove(container);
                        if (bitmap == null) {
                            Log.e(TAG, "loadImageFromUrl(): cannot load " + url);
                            return;
                        }
                        showImage(container, new BitmapDrawable(mContext.getResources(), bitmap), true);
                    }
                });
            }
        }, TAG).start();
    }

    /** Removes the image without recycling its bitmap. */
    public void unloadImage(FrameLayout container) {
        unloadImage(container, false);
    }

    /** Removes the image; with recycle, a bitmap decoded here is recycled too. */
    public void unloadImage(FrameLayout container, boolean recycle) {
        // Dropping the pending entry makes a URL load still in flight discard its bitmap.
        mPendingUrlLoads.remove(container);
        if (recycle) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                // Only views tagged in showImage are recycled, so a caller's bitmap survives even
                // when recycle is true.
                if (child instanceof ImageView && child.getTag() == OWNED_BITMAP) {
                    ImageView image_view = (ImageView) child;
                    Drawable drawable = image_view.getDrawable();
                    // The drawable is detached before recycling, so the view never draws a
                    // recycled bitmap.
                    image_view.setImageDrawable(null);
                    if (drawable instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                }
            }
        }
        container.removeAllViews();
    }

    /** Removes the image and leaves its bitmap alone (the caller keeps it). */
    public void unloadImageWithoutRecycle(FrameLayout container) {
        unloadImage(container, false);
    }

    /** Child 0 becomes an ImageView whose drawable is the resource's AnimationDrawable; the caller starts it. */
    public void loadAnimationImage(FrameLayout container, int res_id) {
        loadAnimationImage(container, res_id, false);
    }

    /** loop: true makes the animation repeat; false keeps the one-shot setting of the XML. */
    public void loadAnimationImage(FrameLayout container, int res_id, boolean loop) {
        if (res_id == 0) {
            return;
        }
        // mutate() so the one-shot change does not reach other drawables of the same resource.
        Drawable drawable = mContext.getResources().getDrawable(res_id).mutate();
        // Only an AnimationDrawable has a one-shot flag; any other drawable is shown unchanged.
        if (loop && drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).setOneShot(false);
        }
        // Not tagged as owned, so unloadImage never recycles the animation's frames.
        showImage(container, drawable, false);
    }

    /** Stops the animation and removes it. */
    public void unloadAnimationImage(FrameLayout container) {
        // Only AnimationDrawables are stopped, and their frames are not recycled here.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof ImageView) {
                Drawable drawable = ((ImageView) child).getDrawable();
                if (drawable instanceof AnimationDrawable) {
                    ((AnimationDrawable) drawable).stop();
                }
            }
        }
        container.removeAllViews();
    }

    private void showImage(FrameLayout container, Drawable drawable, boolean owned_bitmap) {
        // A URL load still pending for this frame is dropped, so its later arrival cannot replace
        // this image.
        mPendingUrlLoads.remove(container);
        // The old children are removed without recycling. To free an owned bitmap, call
        // unloadImage(container, true) first.
        container.removeAllViews();
        ImageView image_view = new ImageView(mContext);
        image_view.setScaleType(ImageView.ScaleType.FIT_XY);
        image_view.setImageDrawable(drawable);
        if (owned_bitmap) {
            image_view.setTag(OWNED_BITMAP);
        }
        // With MATCH_PARENT and FIT_XY, the image fills the frame, stretched whatever its aspect
        // ratio.
        container.addView(image_view, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Any exception, a status other than 200, or a body that cannot be decoded gives null.
     */
    private static Bitmap fetchBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "fetchBitmap(): " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
