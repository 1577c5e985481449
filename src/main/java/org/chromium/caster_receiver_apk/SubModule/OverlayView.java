/*
 * Draws a cursor bitmap at a settable point on an overlay and lets no touch pass through. The
 * constructor picks a small or large arrow drawable by screen width in dp. Update and ShowCursor
 * set the position and visibility, and onDraw draws the arrow at that point. Near the bottom or
 * right edge it draws the arrow flipped so it stays on screen.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import cn.seldanix.snowman.R;

class OverlayView extends ViewGroup
{
	private static final String TAG = "OverlayView" ;

	private Paint mLoadPaint = null;
	/**
	 * Cursor point in screen pixels; mPointW and mPointH hold the bitmap size.
	 */
	public int mPointX = 0;
	public int mPointY = 0;
	public int mPointW = 0;
	public int mPointH = 0;
	Bitmap mPointBitmap ;
	boolean mShowCursor ;
    private int mScreenHeight ;
    private int mScreenWidth ;
    /**
     * Offsets from the point to the bitmap's top-left corner, set on each draw.
     */
    int mNewDrawWidth ;
    int mNewDrawHeight ;
    private float mDpiScale;
    
	public OverlayView(Context  context) {
		super( context) ;
		/* Initialize screen info. */
		InitScreenInfo();
		
		// Width in dp: 1920 px at density 1.5 gives 1280, so the large arrow is used; 1280 px at
		// density 2.0 gives 640, so arrow_38 is used.
		if(mScreenWidth / mDpiScale < 1000) {
		    mPointBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_38);
		}
		else {
		    mPointBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow);
		}
		
		mPointW = mPointBitmap.getWidth();
		mPointH = mPointBitmap.getHeight();
	}

	public void Update(int nx, int ny){
	    mPointX = nx;
	    mPointY = ny;
	    Log.d(TAG, "Update x=" + mPointX + " y=" + mPointY + " time=" + System.currentTimeMillis());
	}
	
	public void ShowCursor(boolean status) {
	    mShowCursor = status;
	}
	
	public boolean isCursorShown() {
	    return mShowCursor;
	}
	
	// Initialize screen info.
    public void InitScreenInfo() {
        DisplayMetrics dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();
        mScreenHeight = dm.heightPixels;
        mScreenWidth = dm.widthPixels;
        mDpiScale = dm.density;
        
        Log.d(TAG, "wlw:mScreenWidth/mDpiScale="
        			+ mScreenWidth / mDpiScale);
    }
    
    public int getCursorWidth() {
        return mPointW;
    }
    public int getCursorHeight() {
        return mPointH;
    }
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// The normal arrow is used unless the point lies within two thirds of the bitmap height of
		// the bottom. It is also replaced by the flipped arrow within two thirds of its width from
		// the right edge, unless the point is in the top band of that height.
		InitScreenInfo() ;
		// Near the bottom or right edge the cursor is drawn rotated.
        if(mScreenHeight - mPointBitmap.getHeight() * 2 / 3 > mPointY
        		&& (mPointX <  mScreenWidth - mPointBitmap.getWidth() * 2 / 3
        		|| mPointY < mPointBitmap.getHeight() * 2 / 3)  ) {
		    	
            /* Normal cursor, drawn below and right of the point. */
    	    	double w = (mPointBitmap.getWidth() * 0.27);
    	    	Log.d(TAG, "wmr:cursor_service.getCursorWidth() *(0.27)= " + w);  
    	    	
    	    	// A 27% offset puts the point just inside the bitmap's top-left; a 38 px bitmap
    	    	// gives 38*0.27 = 10.26, truncated to 10.
    	    	mNewDrawWidth = (int)w;
    	    	
    	    	double h = (mPointBitmap.getHeight() * 0.27);
    	    	mNewDrawHeight = (int)h;
    	    
    	    	if(mShowCursor) {
            		canvas.drawBitmap(mPointBitmap,
            						mPointX - mNewDrawWidth, mPointY - mNewDrawHeight, null);
    	    	}
    	    
        }
        else {
            /* Rotated cursor, drawn above and left of the point. */
            Matrix matrix=new Matrix();
    		// A -180 rotation flips the arrow so its tip moves to the opposite corner. The 73%
    		// offsets (1 - 0.27) put that corner at the point, for example 27 px for a 38 px
    		// bitmap.
    		matrix.postRotate(-180);
    		
            double w = mPointBitmap.getWidth() * 0.73 ;
            Log.d(TAG, "wmr:cursor_service.getCursorWidth() *(0.73)= " + w);
            
            mNewDrawWidth = (int)w;
            double h = mPointBitmap.getHeight() * 0.73 ;
            mNewDrawHeight = (int)h;
            // A new rotated bitmap is made on each draw in this branch.
            Bitmap dstbmp =Bitmap.createBitmap(mPointBitmap,0,0,mPointBitmap.getWidth(),mPointBitmap.getHeight(),matrix, true) ;
            // Clamps the point to the screen so the flipped arrow stays on screen.
            if(mPointX > mScreenWidth)
            {
            	mPointX = mScreenWidth;
            }
            if(mPointY > mScreenHeight)
            {
            mPointY = mScreenHeight;
            	
            }
    	    if(mShowCursor) {
                	canvas.drawBitmap(dstbmp,
            			mPointX - mNewDrawWidth,
            			mPointY - mNewDrawHeight, null);
    			}
    	    Log.d(TAG, "wmrps:onDraw x=" + mPointX + " y=" + mPointY + " time=" + System.currentTimeMillis());
        }
	}
	
	@Override
	protected void onLayout(boolean changed,int l,int t,int r,int b){}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		// Consumes every touch so nothing reaches the views below.
		return true;
	}
}
