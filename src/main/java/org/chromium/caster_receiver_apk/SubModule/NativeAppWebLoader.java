/*
 * Drives the download of a game package described by a JSON parameter set: it reports progress to
 * the page in the content view and opens the matching game activity once the download is done.
 * downloadGame stores the parameters, shows a busy indicator chosen by package-name prefix,
 * reports "start" and starts GameDownload, whose listener callbacks lead to the progress, finish,
 * failure and download-page handlers. mBBMDownloading is shared state: while it is set, processKey
 * takes the Back key and offers a cancel dialog. mGamePackageName is reset to "" on finish,
 * failure and cancel.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.seldanix.cocos2dxgame.Cocos2dxGameActivity;
import cn.seldanix.customDialog.CustomDialog;
import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.snowman.R;

import com.ci123.nbg.baobeimaotv.Baobeimaotv;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.chromium.caster_receiver_apk.CastLinkerHelper;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAppWebLoader {
	
	private static final String TAG = "NativeAppWebLoader";
	
	/**
	 * Base download location; gotoDownloadPage builds its default URL from the same prefix written
	 * out inline, not from this constant.
	 */
	private static final String mServerURL = "http://download.vendor.example/Release/game/";
	
	private TvMainActivity mActivity;
	/**
	 * A fresh GameDownload is created for each downloadGame call and dropped on cancel, so it only
	 * refers to the current download.
	 */
	private GameDownload mGameDownload = null;
	
	/**
	 * Status strings passed as the first argument to the page's notifyDownloadStatus JavaScript
	 * function.
	 */
	public static final String STEP_checking = "checking";
	public static final String STEP_downloading = "downloading";
	public static final String STEP_unziping = "unziping";
	public static final String STEP_finish = "finish";
	public static final String STEP_fail = "fail";
	
	
	public static final String STEP_start = "start";
	
	private String mGamePackageName;
	private String mControllerUrl;
	private String mGameDisplayName;
	/**
	 * "NIL" stays the value whenever the parameter set has no "pid" (or "ptype" below).
	 */
	private String mPluginId = "NIL";
	private String mPluginType = "NIL";
	
	private Dialog mFailedDialog = null;
	private boolean mBBMDownloading = false;
	private Dialog mCancelLoadingDialog = null;
	private JSONObject mGameParameter;
    private LinearLayout mWaitingAnimationView;
    private JSONObject mDebugConfigJson = null;
	
	/**
	 * Runs initWaitingAnimation, which looks up the loading view, so the activity's layout must
	 * already contain that view.
	 */
	public NativeAppWebLoader(TvMainActivity activity) {
		mActivity = activity;
		
		initWaitingAnimation();
		LoadDebugConfig();
	}
	
	/**
	 * Keys missing from paramset leave the previous field values in place; a JSONException on one
	 * key skips the keys read after it.
	 */
	public void downloadGame(JSONObject paramset)
	{
	    mGameParameter = paramset;
	    mGameDownload = new GameDownload(mActivity);
	    
        try {
            if(paramset.has("packageName")){
                mGamePackageName = paramset.getString("packageName");
            }
            if(paramset.has("gameName")){
                mGameDisplayName = paramset.getString("gameName");
            }
            if(paramset.has("controllerUrl")){
                mControllerUrl = paramset.getString("controllerUrl");
            }
            if(paramset.has("pid")){
                mPluginId = paramset.getString("pid");
            }
            if(paramset.has("ptype")){
                mPluginType = paramset.getString("ptype");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
	    // Packages with this prefix get the full-screen waiting animation, which also locks remote
	    // input. Any other package gets only the circle animation and a keyboard lock. The same
	    // prefix test picks the teardown path in cancelDownloading, onGameDownloadDone and the
	    // failure dialog.
	    if(mGamePackageName.indexOf("com.ci123.") == 0 ){
            showWaitingAnimation();
        }else{
            mBBMDownloading = true;
            QuickGetter.getKeyboardDispatcher(mActivity).lockKeyboard(true);         
            ((CircleAnimView) mActivity.getHelper("UiHelper").getModule("CircleAnimView")).showCenterCircleAnimView();
        }
	    // "start" goes to the page before the download begins, so the page sees it ahead of any
	    // progress update.
	    notifyDownloadStatus(STEP_start,"");
	    downloadGameResource();
	}
	
	/**
	 * Undoes whichever busy indicator downloadGame chose. It then stops the download and returns
	 * the browser to the home page.
	 */
	private void cancelDownloading() {
	    if(mGamePackageName.indexOf("com.ci123.") == 0 ){
            hideWaitingAnimation();
        }else{
            mBBMDownloading = false;
            QuickGetter.getKeyboardDispatcher(mActivity).lockKeyboard(false);
            ((CircleAnimView) mActivity.getHelper("UiHelper").getModule("CircleAnimView")).hideCircleAnimView();
        }
		
		 // The package name is cleared after the prefix test above, which still needs the old
		 // value.
		 mGamePackageName = "";		
		mGameDownload.stopDownload();
		mGameDownload = null;
		
		QuickGetter.getBrowserNavigationDelegate(mActivity).navBackToHomePage();
	}
	
	public boolean isDownloading() {
		return mBBMDownloading;
	}
	
	/**
	 * Returns true only for the Back key while a download is flagged as running, so the caller can
	 * skip its own Back handling. Any other key is passed through.
	 */
	public boolean processKey(KeyEvent event)
	{
		boolean is_key_used = false;
		//swallow the back key while a game is downloading
		if(mBBMDownloading && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			is_key_used = true;
			
			// The dialog only appears on key-up; the key-down event is still consumed, so no
			// second Back action fires.
			if(event.getAction() == KeyEvent.ACTION_UP) {	
				Log.i(TAG,"processKey(): back key up, show cancel dialog");
				// Cancels any earlier cancel dialog first, so repeated Back presses leave only one
				// dialog open.
				if(mCancelLoadingDialog!= null){
					mCancelLoadingDialog.cancel();
				}
				
				DialogInterface.OnClickListener pos_listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					    cancelDownloading();
						dialog.dismiss();
					}
				};
				
				DialogInterface.OnClickListener neg_listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {							
						dialog.dismiss();
					}
				};
				
				// "Yes" cancels the download and goes home; "No" just closes the dialog and lets
				// the download continue.
				mCancelLoadingDialog = 	CustomDialog.CreateDialog
										(	mActivity, 
											mActivity.getResources().getString(R.string.CANCEL_LOADING_TITLE),
											mActivity.getResources().getString(R.string.CANCEL_LOADING_MESSAGE),
											mActivity.getResources().getString(R.string.CANCEL_LOADING_YES),
											mActivity.getResources().getString(R.string.CANCEL_LOADING_NO),
											pos_listener,
											neg_listener
										);

				
				mCancelLoadingDialog.show();	
			}

		}
		
		return is_key_used;
	}
	
	//waiting animation on load a game
    private void initWaitingAnimation() {   
    	// The view starts hidden and is shown only by showWaitingAnimation.
    	mWaitingAnimationView = (LinearLayout)mActivity.findViewById(R.id.common_loading_anim_view);
    	mWaitingAnimationView.setVisibility(View.GONE);
    }
    
    private void showWaitingAnimation() {
    	mWaitingAnimationView.setVisibility(View.VISIBLE);
    
    	// Sets the same flag the circle-animation path sets in downloadGame, so Back handling
    	// works in both modes.
    	mBBMDownloading = true;	
    	
    	FrameLayout anim_view_frame = (FrameLayout)mWaitingAnimationView.findViewById(R.id.BBM_loading_anim);

    	// The frame's first child is expected to be an ImageView holding an AnimationDrawable
    	// after this load, which the cast on the next lines relies on.
    	ImageResourceManager.getInstance().loadAnimationImage(anim_view_frame, R.drawable.loading_anim);
    	
    	ImageView anim_view = (ImageView)anim_view_frame.getChildAt(0);
    	AnimationDrawable loading_anim_drawable = (AnimationDrawable)anim_view.getDrawable();
    	loading_anim_drawable.start();

    	QuickGetter.getKeyboardDispatcher(mActivity).lockKeyboard(true);
    	QuickGetter.getRemoteGuestureReceiver(mActivity).LockRemoteInput();
    }
    
    /**
     * Reverses each step of showWaitingAnimation and also cancels a cancel dialog still on screen.
     */
    private void hideWaitingAnimation() {
    	mWaitingAnimationView.setVisibility(View.GONE);
    	mBBMDownloading = false;
    
    	if(mCancelLoadingDialog != null){
    		mCancelLoadingDialog.cancel();
    	}
    	
    	FrameLayout anim_view_frame = (FrameLayout)mWaitingAnimationView.findViewById(R.id.BBM_loading_anim); 
    	// Frees the animation images loaded in showWaitingAnimation.
    	ImageResourceManager.getInstance().unloadAnimationImage(anim_view_frame);
    	
    	QuickGetter.getKeyboardDispatcher(mActivity).lockKeyboard(false);
    	QuickGetter.getRemoteGuestureReceiver(mActivity).UnlockRemoteInput();
    }

    /**
     * The second argument carries a percentage string while downloading, a message on failure, and
     * "" otherwise. Nothing is sent when the content view is not valid.
     */
    private void notifyDownloadStatus(String status,String percentorfailreason){
        Log.i(TAG,"status:" + status + " percent:" + percentorfailreason);
        ContentViewProxy  content_view_proxy = (ContentViewProxy)mActivity.getHelper("BrowserHelper").getModule("ContentViewProxy");
        if(content_view_proxy.isContentViewValid()){
            // Both values are placed inside single quotes in the JavaScript call, e.g. status
            // "downloading" and "0.35" become notifyDownloadStatus('downloading','0.35').
            content_view_proxy.evaluateJavaScript("iframe_page_cast_" + ".contentWindow.notifyDownloadStatus('" + status
		                                        + "','" + percentorfailreason + "')");
        }
    }
	
	private void downloadGameResource(){
	    // The 11 passed here is the same step value that updateGameResourceProgress checks for the
	    // download phase.
	    mGameDownload.StartDownload(mGamePackageName, 11, new GameDownload.StatusListener() {
            
            @Override
            public void onProgressUpdate(int step, double percent) {
                updateGameResourceProgress(step,percent);
            }
            
            @Override
            public void onFinished() {
                onGameDownloadDone();
            }
            
            @Override
            public void onFailed(int failed_reason) {
                sendDownloadErrorInfo(failed_reason);
            }

			@Override
			public void onDownloadNeeded() {
				// Called when the listener reports that a download is needed; a new tab opens at
				// the game's download page.
				gotoDownloadPage();				
			}
        },false);
	}
	
	/**
	 * Clears the busy state first, then reports "finish", then starts the game activity chosen by
	 * "gametype" ("3" or "4"). Any other gametype starts no activity.
	 */
	private void onGameDownloadDone() {
	    if(mGamePackageName.indexOf("com.ci123.") == 0 ){
            hideWaitingAnimation();
        }else{
            mBBMDownloading = false;
            QuickGetter.getKeyboardDispatcher(mActivity).lockKeyboard(false);
            ((CircleAnimView) mActivity.getHelper("UiHelper").getModule("CircleAnimView")).hideCircleAnimView();
        }
        // A local copy is kept for the launch log, because the field is cleared right away.
        String game_package_name = mGamePackageName;
        mGamePackageName = "";
		    		    
	    notifyDownloadStatus(STEP_finish, "");
	    
	    try {
	    	if(mGameParameter.getString("gametype").equals("3")){//bbm game
	    		Intent intent = new Intent(mActivity, Baobeimaotv.class);	    		
	    		// The running app version is added to the parameters before they are serialised
	    		// into the intent extra "game_param".
	    		mGameParameter.put("seldanixVersion", CurrentAppVersion.getVerName(mActivity));
	    		intent.putExtra("game_param", mGameParameter.toString());
	    		
	    		UserLog.get();
                UserLog.packUserLogMessage(
                                            UserLog.USER_ACTION_LAUNCH_GAME,  
                                            0, 
                                            game_package_name, 
                                            mGameDisplayName,
                                            mControllerUrl,
                                            true
                                          );
                
	    		((CastLinkerHelper)mActivity.getHelper("CastLinkerHelper")).indicateSwitchToGameActivity();
	    		// The cast link helper is told about the switch before the new activity starts.
	    		mActivity.startActivity(intent);
	    	}else if(mGameParameter.getString("gametype").equals("4")){//cocos game
	    		Intent intent = new Intent(mActivity, Cocos2dxGameActivity.class);	    		
	    		mGameParameter.put("seldanixVersion", CurrentAppVersion.getVerName(mActivity));
	    		intent.putExtra("game_param", mGameParameter.toString());
	    		
	    		UserLog.get();
                UserLog.packUserLogMessage(
                                            UserLog.USER_ACTION_LAUNCH_GAME,  
                                            0, 
                                            game_package_name, 
                                            mGameDisplayName,
                                            mControllerUrl,
                                            true
                                          );
                
	    		((CastLinkerHelper)mActivity.getHelper("CastLinkerHelper")).indicateSwitchToGameActivity();
	    		mActivity.startActivity(intent);
	    	}
	    	
	    } catch (JSONException e) {
				e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Maps the phases onto one 0–1 scale: download uses 0–0.7 and unzip uses 0.7–1. For example,
	 * download at 0.5 gives "0.35" and unzip at 0.5 gives "0.85". Steps not listed here are
	 * ignored.
	 */
	private void updateGameResourceProgress(int step,double percent){
	    if(step == 11)
	    {
	        String str_percent = String.format("%1$.2f", percent * 0.7);
	        notifyDownloadStatus(STEP_downloading,str_percent);
	    }
	    else if(step == GameDownload.STEP_CHECKING)
	    {
	        notifyDownloadStatus(STEP_checking,"");
	    }
	    else if(step == GameDownload.STEP_UNZIPPING)
	    {
	        String str_percent = String.format("%1$.2f", percent * 0.3 + 0.7);
	        notifyDownloadStatus(STEP_unziping,str_percent);
	    }
	}
	
	
	/**
	 * Maps the failure code to a message resource, puts the code into the text, reports "fail" to
	 * the page, and shows a dialog that cannot be cancelled and whose only button clears the busy
	 * indicator.
	 */
	private void sendDownloadErrorInfo(int failed_reason){
		Log.i(TAG, "sendDownloadErrorInfo(): failed_reason=" + failed_reason);
		
		// Default message, kept for codes that fall into the default branch.
		int id_failed_reason = R.string.LOADING_ERR_CONNECT_LOST;
		
		switch(failed_reason) {
			case 10:
				id_failed_reason = R.string.LOADING_ERR_ZIP;
				break;
			case GameDownload.FAIL_CONNECTION_LOST:
				id_failed_reason = R.string.LOADING_ERR_CONNECT_LOST;
				break;
			case GameDownload.FAIL_FILE_IO:
				id_failed_reason = R.string.LOADING_ERR_FILE_IO;
				break;
			case GameDownload.FAIL_NET:
				id_failed_reason = R.string.LOADING_ERR_NET_ISSUE;
				break;
			// Code 14 returns at once: there is no page notification and no dialog, and the busy
			// indicator and package name are left as they are.
			case 14:
				return;
			case GameDownload.FAIL_BAD_RESPONSE:
				id_failed_reason = R.string.LOADING_ERR_NET_ISSUE;
				break;
			case GameDownload.FAIL_UNZIP:
			case GameDownload.FAIL_ZIP_SIZE:
				id_failed_reason = R.string.LOADING_ERR_ZIP;
				break;
			case GameDownload.FAIL_RES_IO:
				id_failed_reason = R.string.LOADING_ERR_FILE_IO;
				break;
		    case GameDownload.FAIL_NO_SPACE:
		        id_failed_reason = R.string.LOADING_ERR_NO_ENOUGH_SPACE;
		        break;
		    // Code 20 maps to the user-cancel message.
		    case 20:
		        id_failed_reason = R.string.LOADING_ERR_USER_CANCEL;
		        break;
			default:
				Log.e(TAG, "showDownloadErrorDialog(): unknown failed_reason=" + failed_reason);
				break;			
		}
		
		
		// For example, code 13 with a message containing "0000" turns that text into "13".
		String str_failed_reason = mActivity.getResources().getString(id_failed_reason);
		
		//put the error code into the message
		str_failed_reason = str_failed_reason.replace("0000", String.format("%d", failed_reason));
		
		notifyDownloadStatus(STEP_fail,str_failed_reason);
		
		// The prefix test is taken now, because mGamePackageName is cleared before the dialog
		// button is pressed.
		final boolean is_bbm_game = mGamePackageName.indexOf("com.ci123.") == 0;
		DialogInterface.OnClickListener pos_listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {							
			    if(is_bbm_game){
			        hideWaitingAnimation();
                }else{
                    mBBMDownloading = false;
                    QuickGetter.getKeyboardDispatcher(mActivity).lockKeyboard(false);
                    ((CircleAnimView) mActivity.getHelper("UiHelper").getModule("CircleAnimView")).hideCircleAnimView();
                }
				
				dialog.dismiss();
			}
		};				
		
		// Any earlier failure dialog is dismissed so that only one is on screen.
		if(mFailedDialog != null){
			mFailedDialog.dismiss();
		}
		
		mFailedDialog = CustomDialog.CreateDialog(	mActivity,    
													mActivity.getResources().getString(R.string.LOADING_ERR_FAILED),
													str_failed_reason,
													mActivity.getResources().getString(R.string.LOADING_ERR_FAILED_EXIT),
													null,
													pos_listener,
													null
												);
		
		// Not cancelable, so Back cannot close the dialog; the busy state is cleared only through
		// its button.
		mFailedDialog.setCancelable(false);	
	    mFailedDialog.show();
	    mGamePackageName="";
	}
	
	
	private void gotoDownloadPage()
	{
	    // Default page under the package's folder on the download server. A "downloadurl" entry in
	    // the debug config overrides it.
	    String downloadurl = "http://download.vendor.example/Release/game/"+mGamePackageName+"/download/index.html";
		try{
			if(mDebugConfigJson != null &&
					mDebugConfigJson.has("downloadurl") && 
					mDebugConfigJson.getString("downloadurl") != null ){
				downloadurl = mDebugConfigJson.getString("downloadurl");	
			}
		}catch(JSONException e){
			Log.e(TAG,"parse debug config json fail");
		}

		// The second argument is a JSON options string passed through to the navigation delegate
		// for the new tab.
		QuickGetter.getBrowserNavigationDelegate(mActivity).navToUrlInNewTab(downloadurl,"{\"disable_mouse_mode\":true, \"has_phone_control_page\":true, \"no_default_anim\":true}");
	}
	
	/**
	 * Reads the optional debug config file from the device's temp folder, byte by byte, into
	 * mDebugConfigJson. If the file is absent or unreadable, or it does not parse, the field stays
	 * null and gotoDownloadPage uses its default URL.
	 */
	private void LoadDebugConfig(){
		try{
			File debug_config = new File("/data/local/tmp/debug_config.json");
			if(debug_config.isFile()){
				InputStream is = new FileInputStream(debug_config);
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayBuffer baf = new ByteArrayBuffer(4096);
				int current = 0;
		        while ((current = bis.read()) != -1){
		           baf.append((byte)current);
		        }
		        is.close();
		        // The bytes are turned into a String with the platform default charset.
		        mDebugConfigJson = new JSONObject( new String(baf.toByteArray()));
			}
		}
		catch(JSONException e){
			Log.e(TAG,"LoadDebugConfig(): JSON init error");
		}catch(IOException e){
			Log.e(TAG,"IO error on LoadDebugConfig()");
		}
	}
}
