package org.chromium.caster_receiver_apk.SubModule;

import android.view.View;

import cn.seldanix.process_utils.SystemInfo;
import cn.seldanix.snowman.R;

import org.chromium.caster_receiver_apk.TvMainActivity;

public class ScrollEffect {
    private static final String TAG = "ScrollEffect";
    private TvMainActivity mTvMainActivity = null;
    
    public ScrollEffect(TvMainActivity activity) {
        mTvMainActivity = activity;
    }
	
    /**
     * Shows or hides the top and bottom scroll hints based on where the pointer would end up after
     * delta_y.
     */
    public void handleGradientBlueEffect(int delta_y) {
        // Notify MousePointerView we are now scrolling.
        final MousePointerView mouse_pointer_view = 
				(MousePointerView) mTvMainActivity.getModule("UiHelper","MousePointerView");
        
        // At home page, we do not show scroll hint.
        if(((BrowserNavigationDelegate) mTvMainActivity.getModule("BrowserHelper","BrowserNavigationDelegate")).isCurrentHomePage()) {
            // Set gradient blue hint bottom invisible
            mTvMainActivity.findViewById(R.id.gradient_blue_bottom).setVisibility(View.GONE);

            // Set gradient blue hint top invisible
            mTvMainActivity.findViewById(R.id.gradient_blue_top).setVisibility(View.GONE);
            
            if(mouse_pointer_view != null) {
                mouse_pointer_view.onScrollHintHide();
            }
        }
        else {
        // Unlike the branch above, getPointerY is called without a null check, so
        // mouse_pointer_view must exist off the homepage.
        SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
        int current_y = mouse_pointer_view.getPointerY();
        
        // Test whether is bottom 
        if(current_y + delta_y >= screen_info.ScreenHeight) {
            // Set gradient blue hint bottom visible
            mTvMainActivity.findViewById(R.id.gradient_blue_bottom).setVisibility(View.VISIBLE);
        }
        else {
            // Set gradient blue hint bottom invisible
            mTvMainActivity.findViewById(R.id.gradient_blue_bottom).setVisibility(View.GONE);
        }
        
        // Test whether is top 
        if(current_y + delta_y >= 3 * screen_info.DpiScale) {  // 3 is a hard-coded value.
            // Set gradient blue hint top invisible
            mTvMainActivity.findViewById(R.id.gradient_blue_top).setVisibility(View.GONE);
        }
        else {
            // Set gradient blue hint top visible
            mTvMainActivity.findViewById(R.id.gradient_blue_top).setVisibility(View.VISIBLE);
        }
        
        // Set pointer view to scroll status. So it can hide its gradient effect. 
        if(mTvMainActivity.findViewById(R.id.gradient_blue_top).getVisibility() == View.VISIBLE
            || mTvMainActivity.findViewById(R.id.gradient_blue_bottom).getVisibility() == View.VISIBLE) {
            if(mouse_pointer_view != null) {
                mouse_pointer_view.onScrollHintShow();
            }
        }
        else {
            if(mouse_pointer_view != null) {
                mouse_pointer_view.onScrollHintHide();
            }
        }
        }
    }
}
