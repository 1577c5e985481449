/*
 * Checks a remote JSON manifest for a newer build of one APK, downloads that APK into the app's
 * files directory through the bridge client, verifies its MD5 and then offers to install it.
 * StartCheckUpdate must run on the main thread first: it builds the main-thread Handler and then
 * starts the worker in checkToUpdate, which fetches the manifest, publishes the version info under
 * a lock and decides whether to download. Results from the worker and from the download listener
 * reach the UI through that Handler or through the listener callbacks, which lead to the install
 * prompt, a retry or a failure dialog. Manual checks show toasts and a progress dialog. Automatic
 * checks download quietly, stop after a fixed number of attempts and prompt only if the download
 * finishes soon after the app was opened.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import cn.seldanix.base.GetUpdateInfo;
import cn.seldanix.customDialog.CustomDialog;
import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.PackageUtils;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.process_utils.ShellUtils;
import cn.seldanix.snowman.R;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoUpdateTv {
    final static long MAX_CHECK_TIME_INTERVAL = 1000*60*10;

    /**
     * Failure codes passed to onDownloadFailed, either by the MD5 check in this class or as the
     * int the bridge client gives to onFailed; any code other than these three is shown as a file
     * issue.
     */
    final static int REASON_md5_failed = 0;
    final static int REASON_net_issue = 1;
    final static int REASON_file_issue = 2;

    /**
     * Message id the worker sends to the Handler so a toast appears before a silent install
     * starts.
     */
    final static int MSG_ID_START_SILENT_INSTALL = 4;
    private final static String TAG = "AutoUpdateTv";
    private boolean mIsBarShow = false;
    /**
     * Base URL for the manifest, the APK and the change log; each name is appended directly, so
     * the base must end in '/'.
     */
    private String downPath = "http://updates.example/Release_test/auto-update/";
    private String versionFileName = "version.json";
    /**
     * Version code, name and MD5 read from the manifest; getServerVersion writes them on the
     * worker thread and later steps read them.
     */
    private int mNewVerCode = 0;
    private String mNewApkMd5 = "";
    private String mNewVerName = "";
    private String mCurrentVerName = "";
    private String apkFullPath = "";
    /**
     * Created lazily by initMainThreadHandler, and worker-thread code posts through it, so it must
     * exist before checkToUpdate runs.
     */
    private Handler mainThreadHandler = null;
    private boolean mIsDownloadCanceled = false;
    private boolean mIsUnderCheckUpdate = false;
    private long mLastCheckTime = 0;
    private String mNewVersionDetailString = null;
    private boolean mForceUpdate = false;
    /**
     * True for a check the user started: it shows toasts and the progress dialog, and it has no
     * limit on downloads. Dialog buttons can switch it while a download is running.
     */
    private boolean mIsManual = false;
    /**
     * Time of the last automatic check; a verified automatic download prompts only if it finishes
     * within 5000 ms of this time.
     */
    private long mLastOpenTvTime = 0;
    /**
     * Automatic download attempts so far; downloadFile refuses a new automatic attempt once this
     * reaches 3, and nothing shown here resets it.
     */
    private int autoDownloadTimes =0 ;
    /**
     * Kept so that an earlier cancel, install or failure dialog is dismissed before a new one
     * replaces it, which stops the dialogs from stacking.
     */
    private Dialog mDialogCancel =null;
    private Dialog mDialogInstall =null;
    private Dialog mDialogFailed =null;
    /**
     * Test mode: forces the new version code to 10000 and adds the base URL to the waiting and
     * install texts; nothing in this class clears it.
     */
    private boolean mForceAutoUpdateForTest = false;

    /**
     * Snapshot of the newest version the server announced; mValid stays false until a manifest has
     * been parsed.
     */
    public static class NewAppVersion{
        public int mVersionCode;
        public String mVersionName;
        public boolean mValid;
        public NewAppVersion(){
            mValid = false;
        }
    }
    private NewAppVersion mNewAppVersion = new NewAppVersion ();
    /**
     * Guards mNewAppVersion, because the worker thread writes it and callers on other threads read
     * it.
     */
    private ReentrantLock mNewAppVersionLock = new ReentrantLock ();

    private ProgressDialog  mProgressBar;
    private File mLocalSavePath;
    private String mApkName;
    private String mPackageName;
    private String mLogFileName;
    private Activity mActivity;
    private SeldaNixTvBridgeClient mSeldaNixTvBridgeClient;

    /**
     * A non-empty autoUpdatePath replaces the default base URL, with '/' appended so the file
     * names can be joined straight on. The save directory is the activity's private files
     * directory.
     */
    public AutoUpdateTv(Activity activity, String apk_name, String package_name, String log_file_name, SeldaNixTvBridgeClient bridge_client, String autoUpdatePath) {
        mApkName = apk_name;
        mPackageName = package_name;
        mLogFileName = log_file_name;
        mActivity = activity;
        mLocalSavePath = getDownloadPath();
        mSeldaNixTvBridgeClient = bridge_client;
        if(!autoUpdatePath.isEmpty())
        {
            this.downPath = autoUpdatePath+"/";
        }
    }



    /**
     * Records the check time and the mode, and in automatic mode also the time the app was opened,
     * which the download listener later compares with the finish time. The Handler must be built
     * here on the calling thread, before the worker is started. With no network the check stops at
     * once, and only a manual check tells the user.
     */
    public void StartCheckUpdate(boolean force_update,boolean is_manual) {
        long now = System.currentTimeMillis ();
        mLastCheckTime = now;
        mForceUpdate = force_update;
        mIsManual = is_manual;
        if (!mIsManual) {
            mLastOpenTvTime = now;
        }

        if(mIsManual) {
            Toast.makeText (mActivity, mActivity.getResources ().getString (R.string.AutoUpdateTv_StartingUpdate), Toast.LENGTH_SHORT).show ();
        }
        initMainThreadHandler();
        try {
            if(!isNetworkAvailable (mActivity)) {
                if( mIsManual) {
                    Toast.makeText (mActivity, mActivity.getResources ().getString (R.string.AutoUpdateTv_NetIssue), Toast.LENGTH_SHORT).show ();
                }
            } else {
                checkToUpdate ();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace ();
        }
    }

    /**
     * When new_download is set, deletes any cached APK so the MD5 shortcut cannot skip the
     * download, then turns on test mode for this object and for every later check.
     */
    public void StartCheckUpdateForTest(boolean force_update, boolean is_manual, boolean new_download) {
        if(new_download && isApkExisted()) {
            File file = new File (mLocalSavePath, mApkName);
            file.delete ();
        }
        mForceAutoUpdateForTest = true;
        StartCheckUpdate(force_update, is_manual);
    }

    /**
     * Deletes the file on a background thread so that disk work stays off the caller's thread.
     */
    public void TryDeleteDownloadedApk() {
        new Thread (new Runnable(){
            @Override
            public void run() {
                deleteDownloadedApkIfNecessary();
            }
        }).start();
    }

    /**
     * Handler() with no arguments binds to the looper of the calling thread, so this acts as a
     * main-thread handler only when StartCheckUpdate is called from the main thread.
     */
    private void initMainThreadHandler() {
        if (this.mainThreadHandler == null) {
            this.mainThreadHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_ID_START_SILENT_INSTALL:
                            Toast.makeText(mActivity.getApplicationContext(),
                                    mActivity.getResources().getString(R.string.AutoUpdateTv_Start_Silent_Install), Toast.LENGTH_LONG).show();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * Returns false only when the package manager has no package with mPackageName, so a missing
     * app counts as needing an update.
     */
    public boolean checkApp() {
        boolean ret = true;
        try {
            mActivity.getPackageManager()
                    .getPackageInfo(mPackageName, PackageManager.GET_ACTIVITIES
                            | PackageManager.GET_RECEIVERS
                            | PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            ret = false;
        }
        return ret;
    }
    /**
     * Copies the three fields under the lock, so callers get a consistent set even while the
     * worker is writing, and the shared object never leaves this class.
     */
    public NewAppVersion getNewVersionInfo() {
        mNewAppVersionLock.lock ();
        NewAppVersion new_version_info = new NewAppVersion ();
        new_version_info.mVersionCode = mNewAppVersion.mVersionCode;
        new_version_info.mVersionName = mNewAppVersion.mVersionName;
        new_version_info.mValid = mNewAppVersion.mValid;
        mNewAppVersionLock.unlock ();
        return new_version_info;
    }

    public String getUpdateCheckPath(){
        return downPath;
    }

    /**
     * Any exception from the connectivity service counts as no network, and so does a missing
     * active network.
     */
    private static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
            if (netWorkInfo != null) {
                result = netWorkInfo.isAvailable();
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Runs the whole check on a new thread, because getServerVersion and getNewVersionDetail do
     * network I/O. Any exception is logged and leaves start_update false, so a manual check still
     * gets the "no update needed" toast.
     */
    private void checkToUpdate() throws PackageManager.NameNotFoundException {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean start_update = false;
                try {

                    mCurrentVerName = CurrentAppVersion.getVerName(mActivity);
                    if (getServerVersion()) {
                        int currentCode = CurrentAppVersion.getVerCode(mActivity);
                        mNewVersionDetailString = getNewVersionDetail();
                        if(mForceAutoUpdateForTest) {
                            mNewVerCode = 10000; // for test
                        }
                        // Published before the comparison, so getNewVersionInfo reports the server
                        // version even when no update follows.
                        saveNewVersionInfo (); // publish the new, valid version info
                        // An update starts if the server code is higher, if the package is
                        // missing, or if the caller forces it. For example, server 12 against
                        // installed 11 starts it, and 11 against 11 does not unless forced.
                        if ((mNewVerCode > currentCode) || !checkApp() || mForceUpdate) {
                            start_update = true;
                            if (mIsManual) {
                                    // Manual mode posts to the main thread, because
                                    // showProgressBar builds a dialog.
                                    mainThreadHandler.post (new Runnable() {
                                        @Override
                                        public void run() {
                                            showProgressBar ();
                                            Log.i (TAG, "checkToUpdate(): auto start");
                                        }
                                    });
                            } else {
                                // Automatic mode first reuses a cached APK if it matches the
                                // manifest MD5, and only downloads again when it is missing or
                                // does not match.
                                if (isApkExisted()) {
                                    if (checkMd5sum()) {
                                        mIsBarShow = false;
                                        Log.i (TAG, "checkToUpdate(): check apk passed");
                                        mainThreadHandler.post (new Runnable() {
                                            @Override
                                            public void run() {
                                                onDownloadDone ();
                                            }
                                        });
                                    } else {
                                        mainThreadHandler.post (new Runnable() {
                                            @Override
                                            public void run() {
                                                downloadFile (false);
                                            }
                                        });
                                    }
                                }
                                else{
                                    mIsBarShow = true;
                                    Log.i (TAG, "checkToUpdate(): start download");

                                    // Called straight from the worker thread; the automatic path
                                    // never shows the progress dialog.
                                    downloadFile(false);
                                }
                            }
                        }
                    }
                }  catch (Exception e) {
                    Log.e(TAG, "checkToUpdate(): Exception");
                    StringWriter sw = new StringWriter();
                    e.printStackTrace (new PrintWriter(sw, true));
                    String trace = sw.toString();
                    Log.e (TAG, "==========");
                    Log.e (TAG, trace);
                    Log.e(TAG, "Class error");
                }
                if (! start_update && mIsManual) {
                    mainThreadHandler.post (new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText (mActivity, mActivity.getResources ().getString (R.string.AutoUpdateTv_NoNeedUpdate), Toast.LENGTH_SHORT).show ();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Resets the cancel flag and builds a progress dialog that only its Cancel button can close.
     * It then either goes straight to the install prompt for a cached APK that passes the MD5
     * check, or starts a manual download, which shows this dialog.
     */
    private void showProgressBar() {
        mIsDownloadCanceled = false;
        String waiting_hint = "";
        if (mForceAutoUpdateForTest) {
            waiting_hint = mActivity.getResources().getString(R.string.AutoUpdateTv_Wait) + "\n" + this.downPath;
        } else {
            waiting_hint = mActivity.getResources().getString(R.string.AutoUpdateTv_Wait);
        }
        mProgressBar = new ProgressDialog (mActivity);
        mProgressBar.setTitle (mActivity.getResources ().getString (R.string.AutoUpdateTv_Dowdloading));
        mProgressBar.setMessage (waiting_hint);
        mProgressBar.setProgressStyle (ProgressDialog.STYLE_HORIZONTAL);
        mProgressBar.setCancelable (false);
        // A ProgressDialog button click closes the dialog, so the cancel flow must show it again
        // when the user says No.
        mProgressBar.setButton (DialogInterface.BUTTON_NEGATIVE, mActivity.getResources ().getString (R.string.AutoUpdateTv_Cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openCancelDownloadConfirmDialog ();
            }
        });
        mProgressBar.setCanceledOnTouchOutside(false);

        mIsBarShow = false;
        if(isApkExisted() && checkMd5sum()) {
            mIsBarShow = false;
            onDownloadDone(); // apk is already downloaded and verified
        } else {
            mIsBarShow = true;
            downloadFile (false);
        }
    }

    /**
     * Expects 0 to 100; the caller has already scaled and clamped the value.
     */
    private void  updateDownloadProgress(int percent) {
        mProgressBar.setProgress(percent);
    }
    /**
     * Asks whether to cancel the download. Yes does not stop the request: it switches to automatic
     * mode and asks for the download again, with no progress dialog and subject to the attempt
     * limit. No shows the progress dialog again.
     */
    private void openCancelDownloadConfirmDialog() {

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mIsManual = false;
                downloadFile(false);
                mIsDownloadCanceled = true;
                mIsUnderCheckUpdate = false;

                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mProgressBar.show ();
            }
        };

        if (null != mDialogCancel)
        {
            mDialogCancel.dismiss();
        }

        mDialogCancel = CustomDialog.CreateDialog(mActivity,
                mActivity.getResources ().getString (R.string.AutoUpdateTv_Download),
                mActivity.getResources ().getString (R.string.AutoUpdateTv_IfCancelDownload),
                mActivity.getResources ().getString (R.string.AutoUpdateTv_Yes),
                mActivity.getResources ().getString (R.string.AutoUpdateTv_No),
                positiveListener, negativeListener);

        mDialogCancel.setCanceledOnTouchOutside(false);
        mDialogCancel.show();

        // Focus goes to No, so a stray remote-control press keeps the download going.
        Button negative = ((CustomDialog)mDialogCancel).getButton(DialogInterface.BUTTON_NEGATIVE);
        negative.requestFocus();

    }

    /**
     * Expects a JSON array whose first object holds, under the APK's name, an object with verCode
     * (a numeric string), verName and md5. It returns true only when all three are read. A null
     * fetch, an empty array or a missing key gives false, and a missing key also sets the version
     * code to -1 and clears the name and MD5.
     */
    private boolean getServerVersion() {
        boolean result = false;
        try {
            String newVerJSON = GetUpdateInfo.getUpdataVerJSON(this.downPath + this.versionFileName);
            if (null == newVerJSON) {
                Log.e(TAG, "getServerVersion(): failed to get JSON from " + this.downPath + this.versionFileName);
            } else {
                Log.i (TAG, "getServerVersion(): downpath=[" + this.downPath + this.versionFileName + "] JSON=[" + newVerJSON + "]");
                JSONArray jsonArray = new JSONArray(newVerJSON);
                if (jsonArray.length() > 0) {
                    JSONObject obj = jsonArray.getJSONObject(0);

                    try {
                        JSONObject apk_obj = obj.getJSONObject(mApkName);
                        mNewVerCode = Integer.parseInt(apk_obj.getString("verCode"));
                        mNewVerName = apk_obj.getString("verName");
                        mNewApkMd5 = apk_obj.getString("md5");
                        result = true;
                    } catch (Exception e) {
                        Log.e(TAG, " " + e.getMessage());
                        mNewVerCode = -1;
                        mNewVerName = "";
                        mNewApkMd5 = "";
                    }
                }
            }
        }  catch (Exception e) {
            Log.e(TAG, "failed to get info from server");
            e.printStackTrace();
            // Only a failure in the fetch or in the outer JSON parsing reaches here; a manual
            // check then gets a network-issue toast, posted to the main thread.
            if(mIsManual) {
                mainThreadHandler.post (new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText (mActivity, mActivity.getResources ().getString (R.string.AutoUpdateTv_NetIssue), Toast.LENGTH_SHORT).show ();
                    }
                });
            }
        }
        return result;
    }

    /**
     * The change log URL carries the new version code as a query parameter. The method returns
     * null when no log file name was given or the fetch fails, and the install dialog then shows
     * no details.
     */
    private String getNewVersionDetail() {
        String version_detail = null;
        if (mLogFileName != null) {
            try {
                version_detail = GetUpdateInfo.getVersionDetail(downPath + mLogFileName + "?vercode=" + mNewVerCode);
            } catch (Exception e) {
                Log.e(TAG, "getNewVersionDetail(): failed to get info from server");
            }
        }
        return version_detail;
    }


    /**
     * Callbacks for bridge-client downloads; the code here assumes onFinished and the failure path
     * run where they can build dialogs.
     */
    private SeldaNixTvBridgeClient.DownloadStatusListener mUpdateDownloadListener = new SeldaNixTvBridgeClient.DownloadStatusListener() {
        @Override
        public void onFinished() {
            Log.i(TAG, "download ended");

            // If the file is missing after the download, this callback shows nothing.
            if(isApkExisted ()) {
                if (checkMd5sum ()) {
                    mIsBarShow = false;
                    Log.i (TAG, "check apk passed");

                    // A verified automatic download counts as an attempt, and it prompts only
                    // within 5000 ms of the app opening. For example, finishing 3000 ms after
                    // opening shows the install dialog, while 8000 ms returns quietly and leaves
                    // the file for the next check's MD5 shortcut.
                    if (!mIsManual) {
                        autoDownloadTimes++;
                        long curTime = System.currentTimeMillis ();
                        if (curTime - mLastOpenTvTime > 1000 * 5) {
                            return;
                        }
                    }

                    onDownloadDone ();
                } else {
                    // An automatic download that fails the MD5 check counts an attempt and
                    // downloads afresh with renew=true, so three failures in a row stop the
                    // retries through the limit in downloadFile. A manual one shows the MD5
                    // failure dialog instead.
                    if(! mIsManual) {
                        autoDownloadTimes++;
                        mIsManual = false;
                        downloadFile(true);
                    } else {
                        onDownloadFailed (REASON_md5_failed);
                    }
                }
            }
        }

        @Override
        public void onProgressUpdate(double percent) {
            Log.i(TAG, "percent = " + (percent * 100));
            percent = percent * 100 + 2;
            if(mIsManual) {
                percent = (percent > 100. ? 100. : percent);
                updateDownloadProgress ((int) percent);
            }
        }

        @Override
        public void onFailed(int failed_reason) {
            onDownloadFailed(failed_reason);
        }
    };

    /**
     * In manual mode the progress dialog is cancelled first. The title uses the raw version name
     * in test mode and the display form otherwise, and Update Now calls installNewApk while Later
     * only closes the prompt.
     */
    private void onDownloadDone() {
        Log.e (TAG, "prepare install");
        if (mIsManual) {
            mProgressBar.cancel ();
        }
        String new_version_detail = mNewVersionDetailString;

        String new_version = "";

        if ( mForceAutoUpdateForTest) {
            new_version = mNewVerName;
            new_version_detail = new_version_detail + "\n" + this.downPath;
        } else {
            new_version = CurrentAppVersion.convertToDisplayVerName (mNewVerName);
        }

        String updateTitle = mActivity.getResources ().getString (R.string.AutoUpdateTv_UpdateTitle) + new_version;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                installNewApk();
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };


        // Replaces any install prompt that is still open with a new one.
        if(null != mDialogInstall)
            mDialogInstall.dismiss();

        mDialogInstall = CustomDialog.CreateUpdateDialog(mActivity,
                    updateTitle,
                    new_version_detail,
                    mActivity.getResources ().getString (R.string.AutoUpdateTv_UpdateNow),
                    mActivity.getResources ().getString (R.string.AutoUpdateTv_UpdateLater),
                    positiveListener, negativeListener);

        Log.e(TAG, "新特性" + this.mNewVersionDetailString);
        mDialogInstall.show();

        // Focus goes to the install button.
        Button positive = ((CustomDialog)mDialogInstall).getButton(DialogInterface.BUTTON_POSITIVE);
        positive.requestFocus();
    }

    /**
     * Closes the manual progress dialog and then maps the reason to a message. An MD5 failure gets
     * a retry dialog, and every other reason gets a plain acknowledgement.
     */
    protected void onDownloadFailed(int reason) {
        if(mIsManual){
            mProgressBar.cancel();
        }

        String failed_reason;
        switch (reason) {
            case REASON_md5_failed:
                failed_reason =  mActivity.getResources ().getString (R.string.AutoUpdateTv_MD5CheckFailed);
                break;
            case REASON_net_issue:
                failed_reason =  mActivity.getResources ().getString (R.string.AutoUpdateTv_NetIssue);
                break;
            case REASON_file_issue:
            default:
                failed_reason =  mActivity.getResources ().getString (R.string.AutoUpdateTv_FileIssue);
                break;
        }


        // Both buttons download again with renew=true: Ok retries as a manual download with
        // progress, and Cancel retries as an automatic one, which is subject to the attempt limit.
        if(reason == REASON_md5_failed){
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mIsManual = true;
                    downloadFile(true);
                    dialog.dismiss();
                }
            };

            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mIsManual = false;
                    downloadFile(true);
                    dialog.dismiss();
                }
            };

            if (null != mDialogFailed)
            {
                mDialogFailed.dismiss();
            }


            mDialogFailed = CustomDialog.CreateDialog(mActivity,
                    mActivity.getResources ().getString (R.string.AutoUpdateTv_DownloadFailed),
                    failed_reason,
                    mActivity.getResources ().getString (R.string.AutoUpdateTv_Ok),
                    mActivity.getResources ().getString (R.string.AutoUpdateTv_Cancel),
                    positiveListener, negativeListener);

            mDialogFailed.show();

            // Focus goes to Cancel, the quieter automatic retry.
            Button negative = ((CustomDialog)mDialogFailed).getButton (DialogInterface.BUTTON_NEGATIVE);
            negative.requestFocus();
        }else{
            // This alert cannot be dismissed by Back or by touching outside it; Ok clears the
            // under-check flag.
            Dialog alertDialog = new AlertDialog.Builder(mActivity)
                    .setTitle (mActivity.getResources ().getString (R.string.AutoUpdateTv_DownloadFailed))
                    .setMessage(failed_reason)
                    .setPositiveButton  (mActivity.getResources ().getString (R.string.AutoUpdateTv_Ok)
                            ,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mIsUnderCheckUpdate = false;
                                }
                            }).setCancelable(false).create();
            alertDialog.show();
        }
    }

    /**
     * Only checks that the file exists; whether it is valid is left to checkMd5sum.
     */
    private boolean isApkExisted() {
        File file = new File (mLocalSavePath, mApkName);
        return file.exists ();
    }

    private File getDownloadPath() {
        return mActivity.getFilesDir ();
    }

    private void deleteDownloadedApkIfNecessary() {
        if(isApkExisted()) {
            File file = new File (mLocalSavePath, mApkName);
            file.delete();
        }
    }

    /**
     * The APK lives in private storage, so it is made world-readable before another process
     * installs it. Devices whose name, lowercased, contains the given substring take the shell
     * path; all others open the system package installer through an ACTION_VIEW intent on the file
     * URI.
     */
    @SuppressLint("DefaultLocale")
    private void installNewApk() {
        File file = new File (mLocalSavePath, mApkName);
        file.setReadable(true,false);
        String devInfo = ReleaseTvConfig.getRealDeviceName(mActivity);

        if(devInfo.toLowerCase().contains("tcl"))//判断是否为TCL电视
        {


            // The shell checks run off the main thread. A silent install is tried if the app is a
            // system app, if the chmod command succeeds with root, or if adb is enabled and
            // online; otherwise the normal installer is opened.
            new Thread(new Runnable(){
                @Override
                public void run(){
                    apkFullPath = mLocalSavePath + "/" + mApkName;
                    Log.i(TAG,"installNewApk(): apkFullPath = " + apkFullPath);

                    // 1、检查adb是否已经开启
                    if (!ShellUtils.isAdbEnabled())
                    {
                        boolean ret = ShellUtils.startAdbService();
                        if (ret)
                            Log.i(TAG, "installNewApk: start adbd successful!");
                        else
                            Log.i(TAG, "installNewApk: start adbd failed!");
                    }

                    // 2、chmod apk 安装包
                    String apkRoot = "chmod 644 "+ mActivity.getPackageCodePath();
                    // 3、检查是否获取到静默安装apk的权限
                    if (PackageUtils.isSystemApplication(mActivity.getApplicationContext()) || ShellUtils.checkRootPermission(apkRoot) ||
                            (ShellUtils.isAdbEnabled() && ShellUtils.isAdbOnline())){
                        // 调用安装
                        Message msg = new Message ();
                        msg.what = MSG_ID_START_SILENT_INSTALL;
                        mainThreadHandler.sendMessage (msg);
                        // Shows the toast through the Handler first, then waits 4000 ms on the
                        // main thread before the silent install begins.
                        mainThreadHandler.postDelayed (new Runnable() {
                            @Override
                            public void run() {
                                PackageUtils.installSilent(mActivity.getApplicationContext(), apkFullPath);
                            }
                        },4000); // wait 4000 ms so the user can see the Toast
                    }
                    else
                    {
                        // 如果不满足以上条件则弹出安装提示框
                        PackageUtils.installNormal(mActivity.getApplicationContext(), apkFullPath);
                    }

                }
            }).start();

        }else{

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            mActivity.startActivity(intent);
        }
    }

    /**
     * Streams the saved APK in 8 KB chunks through MD5, builds a lowercase hex string and compares
     * it with the manifest value, letter case included. Any exception, such as a missing file,
     * gives false.
     */
    private boolean checkMd5sum()
    {
        boolean check_pass = false;
        File file = new File(mLocalSavePath, mApkName);

        InputStream fis = null;
        try {
            fis = new BufferedInputStream(new FileInputStream(file));
            MessageDigest digester = MessageDigest.getInstance("MD5");//md5摘要算法
            byte[] bytes = new byte[8192];
            int byteCount;
            while ((byteCount = fis.read(bytes)) > 0) {
                digester.update(bytes, 0, byteCount);
            }
            byte[] digest = digester.digest();

            final String hexChars = "0123456789abcdef";
            StringBuilder sb = new StringBuilder(2*digest.length);
            for (int i=0; i < digest.length; i++) {
                // Each byte gives two hex digits, high nibble first, so 0xA3 gives "a3". The mask
                // works on negative bytes as well.
                sb.append(hexChars.charAt((digest[i] & 0xF0) >> 4))
                        .append(hexChars.charAt((digest[i] & 0x0F) >> 0));
            }
            Log.i(TAG, "checkMd5sum(): new_apk_md5=" + mNewApkMd5 + " downloaded file md5=" + sb.toString());
            check_pass = sb.toString().equals(mNewApkMd5);
        } catch (Exception e) {
            Log.e(TAG, "checkMd5sum got error");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e2) {
                    Log.e(TAG, "checkMd5sum close input failed");
                }
            }
        }
        return check_pass;
    }

    /**
     * Writes the manifest values and marks them valid under the same lock that getNewVersionInfo
     * uses.
     */
    private void saveNewVersionInfo() {
        mNewAppVersionLock.lock ();
        mNewAppVersion.mVersionName = mNewVerName;
        mNewAppVersion.mVersionCode = mNewVerCode;
        mNewAppVersion.mValid = true;
        mNewAppVersionLock.unlock ();
    }

    /**
     * Automatic downloads stop after 3 attempts and pass a timeout of 100 to the bridge client,
     * while manual ones pass -1 and have no attempt limit. The URL carries the new version code as
     * a query parameter, and renew is passed through unchanged.
     */
    private void downloadFile(Boolean renew){
        int timeout = -1;
        Log.i (TAG, "autoDownloadTimes="+autoDownloadTimes);
        if( !mIsManual && autoDownloadTimes >= 3)
            return;
        if( !mIsManual ) {
            timeout = 100;
        } else {
            timeout = -1;
        }
        Log.i(TAG, "download start download=" + this.downPath + " local_path=" + mLocalSavePath + " apkname=" + mApkName);
        mSeldaNixTvBridgeClient.downloadFile(this.downPath+mApkName + "?vercode=" + mNewVerCode, mApkName, mLocalSavePath+"/", mUpdateDownloadListener,timeout,1,renew);

        // The progress dialog is shown and reset to 0 after the request is made; the listener then
        // moves it forward.
        if(mIsManual){
                mProgressBar.show();
                mProgressBar.setProgress(0);
        }

        Log.i(TAG, "download end");
    }
}
