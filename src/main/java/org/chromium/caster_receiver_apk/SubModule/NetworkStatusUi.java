/*
 * Mirrors the device's connectivity into the web page and a configuration dialog. A broadcast
 * receiver, registered through registerStatusReceiver, sets the link status ("1" up, "0" down) and
 * type and sends them to the page's dispatchNetworkTypeStatus as JSON. It also swaps the page
 * background and shows or closes the dialog. While a link is up, a worker thread probes an HTTP
 * URL: a failure marks status "2", shows a hint and starts another probe, and a success restores
 * "1" on the main thread. The status fields are shared between the receiver, the main-thread
 * handler and the probe threads.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.seldanix.customDialog.CustomDialog;
import cn.seldanix.snowman.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStatusUi{
    private static final String TAG = "NetworkStatusUi";
    
	/**
	 * Owning activity, used for resources, receiver registration, helper modules and exiting.
	 */
	private TvMainActivity mActivity;

	/**
	 * Last link type: "ethernet", "wifi", or empty while disconnected.
	 */
	private String mLinkTypeName = "";
	/**
	 * Last link status: "1" link up, "0" link down, "2" link up but the HTTP probe failed; starts
	 * empty until the first broadcast.
	 */
	private String mLinkstatus = "";
    private  NetworkInfo mActiveNetInfo = null;
    /**
     * Volatile because both the probe thread and the main thread write it.
     */
    private  volatile boolean mIsNetworkConnected = false;
    /**
     * Non-null only while the dialog is showing, which keeps showNetworkConfigDialog from stacking
     * a second one.
     */
    private  Dialog mNetConfigDialog = null;
    private  NetworkChangeReceiver mNetReceiver;
    /**
     * Once true, pressing the dialog's negative button no longer exits the activity.
     */
    private  boolean mIsHomepageReady = false;
    
    /**
     * Moves page script calls and UI work from probe threads onto the UI thread.
     */
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	public NetworkStatusUi(TvMainActivity activity) {
		mActivity = activity;
	}

	public void registerStatusReceiver() {
	    IntentFilter intent_filter = new IntentFilter();
	    intent_filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    
	    mNetReceiver = new NetworkChangeReceiver();
	    mActivity.registerReceiver(mNetReceiver, intent_filter);
	}
	
	/**
	 * Must follow registerStatusReceiver, because Android throws IllegalArgumentException when
	 * unregistering a receiver it does not hold.
	 */
	public void unregisterStatusReceiver() {
	    mActivity.unregisterReceiver(mNetReceiver);
	    mNetReceiver = null;

	}
	
	/**
	 * Can read true between a link-up broadcast and the end of the probe that may reset it.
	 */
	public boolean isNetworkOK() {
	    return mIsNetworkConnected;
	}
	
	/**
	 * Resends the cached values; before any broadcast both are empty strings.
	 */
	public void triggerNetworkTypeReport() {
	    reportNetworkTypeStatus(mLinkstatus, mLinkTypeName);
	}
	
	public void notifyHomepageReady() {
	    mIsHomepageReady = true;
	}
	
	/**
	 * The values are captured when called, so a later field change does not alter what the posted
	 * Runnable sends. For example, the call passes
	 * {"type":"network","net_status":"1","net_type":"wifi"} inside single quotes, which works
	 * because the JSON uses double quotes.
	 */
	private void reportNetworkTypeStatus(final String linkstatus, final String linkTypeName) {
    	mMainThreadHandler.post(new Runnable(){
            @Override
            public void run() {
            	try{
	            	final  JSONObject network_json_obj =new JSONObject();
	            	network_json_obj.put("type", "network");
	            	network_json_obj.put("net_status", linkstatus);
	            	network_json_obj.put("net_type", linkTypeName);
	
	            	contentViewProxy().evaluateJavaScript("iframe_page_cast_.contentWindow.dispatchNetworkTypeStatus('"
	                				+network_json_obj.toString() + "')");
	                   
	            	Log.i(TAG," wlw you have seccuss   " + network_json_obj.getString("net_type") + network_json_obj.getString("net_status"));
            	}catch(JSONException e){
                	Log.e(TAG, "getnetworkInfo JSON error");
                }
       
            }
		});
	}
	 // 网络状态回调
    private class NetworkChangeReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread because it is registered without a handler; the loading
         * animation is hidden whatever the outcome.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	((CircleAnimView)mActivity.getHelper("UiHelper").getModule("CircleAnimView")).hideCircleAnimView();
        	
            String js_code = null;
            
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager
                    .getActiveNetworkInfo();
            
            // A null active network means no network at all.
            if (activeNetInfo != null && activeNetInfo.isConnected()) {
            	
            	mLinkstatus = "1";
            	
                // Any connected type other than ethernet, mobile included, is reported as "wifi".
                if(activeNetInfo.getTypeName().equalsIgnoreCase("ethernet")) {
                	mLinkTypeName = "ethernet";
                } 
                else{
                	mLinkTypeName = "wifi";
                }
                mActiveNetInfo = activeNetInfo;
                mIsNetworkConnected = true;
            } 
            else {
                Toast.makeText(context, mActivity.getResources()
                        .getString(R.string.networkrecinnect), Toast.LENGTH_SHORT)
                        .show();
                
                // Logging is skipped while UserLog is not set up.
                if(UserLog.get() != null) {
                	UserLog.get().packUserLogMessage(
								UserLog.get().USER_ACTION_REPORT_NETWORK_INFO,
								0, "", "state", "disconnected",true);
				}
                
                mActiveNetInfo = null;
                mIsNetworkConnected = false;
                mLinkstatus = "0";
                mLinkTypeName = "";
            }
            
            Log.i(TAG, "reportNetworkTypeStatus");
            // The status is reported before the background is swapped.
            reportNetworkTypeStatus(mLinkstatus, mLinkTypeName);
            
            /* Set browser background image */
            if(!mIsNetworkConnected) {
                showNetworkConfigDialog();
                js_code = "iframe_page_cast_.style.backgroundImage=\"url(bg_disconnected.jpg)\"";
            } 
            else {
                closeNetworkConfigDialog();
                js_code = "iframe_page_cast_.style.backgroundImage=''";
            }
            
            Log.i(TAG, "ensuredEvalScript NetworkChangeReceiver js_code=" + js_code);
            contentViewProxy().ensuredEvalScript(js_code);
            
            /* Test Internet. */
            if(mIsNetworkConnected) {
                testInternetInThread();
            }
        }
    }
    
    private void showNetworkConfigDialog() {
        // Creates the dialog only once until it is cleared.
        if(mNetConfigDialog == null) {
            DialogInterface.OnClickListener neg_listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mNetConfigDialog = null;
                    if(mIsHomepageReady == false) {
                        mActivity.prepareToExit();
                    }
                }
            };
            
            mNetConfigDialog = CustomDialog.CreateDialog(mActivity, 
                    mActivity.getResources().getString(R.string.NEED_CONFIG_WIFI_TITLE),
                    mActivity.getResources().getString(R.string.NEED_CONFIG_WIFI_MESSAGE), 
                    null,
                    mActivity.getResources().getString(R.string.NEED_CONFIG_WIFI_NO), 
                    null,
                    neg_listener);
            // Keeps a stray touch from dismissing the dialog without a choice.
            mNetConfigDialog.setCanceledOnTouchOutside(false);
            mNetConfigDialog.show();
            mNetConfigDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }
    }
    
    private void closeNetworkConfigDialog() {
        if(mNetConfigDialog != null) {
            // Dismissing here does not run the negative-button handler, so no exit is triggered.
            mNetConfigDialog.setOnDismissListener(null);
            mNetConfigDialog.dismiss();
            mNetConfigDialog = null;
        }
    }
   
    // Checks internet reachability in a background thread
    private void testInternetInThread() {
        // Each call starts a new thread so the blocking HTTP request stays off the UI thread.
        new Thread(){
            public void run() {
                if(!isInternetReachable()) {
                    // Written from the worker thread, while the success path sets true on the
                    // main thread.
                    mIsNetworkConnected = false;
                    mMainThreadHandler.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            showNetworkNoReachableHint();
                        }
                    }, 500);
                }
                else {
                    // On success: connected, animation hidden, dialog closed.
                    mMainThreadHandler.postDelayed(new Runnable(){
                        public void run() {
                            mIsNetworkConnected = true;
                            ((CircleAnimView) mActivity.getHelper("UiHelper")
									.getModule("CircleAnimView"))
									.hideCircleAnimView();
                            closeNetworkConfigDialog();
                            // an earlier failed check reported "2" and the disconnected background
                            if (mLinkstatus.equals("2")) {
                                mLinkstatus = "1";
                                reportNetworkTypeStatus(mLinkstatus, mLinkTypeName);
                                contentViewProxy().ensuredEvalScript("iframe_page_cast_.style.backgroundImage=''");
                            }
                        }
                    }, 500);
                }
            }            
        }.start();
    }
    
    private ContentViewProxy contentViewProxy() {
        return QuickGetter.getContentViewProxy(mActivity);
    }
    /**
     * Returns true only for HTTP 200; any exception, such as a timeout after the 3 s connect or 3
     * s read limit, yields false.
     */
    private boolean isInternetReachable() {
        boolean reachable = false;

        try {
            URL url = new URL("http://www.baidu.com");
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setConnectTimeout(3000);
            urlc.setReadTimeout(3000);
            urlc.connect();

            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                reachable = true;
            } 
            urlc.disconnect();

        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return reachable;
    }
    /**
     * Runs on the main thread 500 ms after a failed probe.
     */
    private void showNetworkNoReachableHint() {
        // the link went down meanwhile: the broadcast has already reported it, and the checks stop
        if (mLinkstatus.equals("0")) {
            return;
        }
        Toast.makeText(mActivity, mActivity.getResources()
                .getString(R.string.TVnetworkanomalies), Toast.LENGTH_LONG)
                .show();
        
        ((CircleAnimView) mActivity.getHelper("UiHelper")
				.getModule("CircleAnimView"))
				.hideCircleAnimView();
        
        showNetworkConfigDialog();
        String js_code = "iframe_page_cast_.style.backgroundImage=\"url(bg_disconnected.jpg)\"";
        Log.i(TAG, "ensuredEvalScript NetworkChangeReceiver js_code=" + js_code);
        contentViewProxy().ensuredEvalScript(js_code);
        
        // Starts another check immediately, so while the link is up without internet this repeats
        // roughly every connect timeout plus 500 ms until a 200 arrives.
        testInternetInThread();
        // The success path looks for this "2" to restore "1" and clear the background.
        mLinkstatus = "2";
        reportNetworkTypeStatus(mLinkstatus, mLinkTypeName);
    }
}
