/*
 * Controls the splash cover shown while the main page loads, and keeps a downloaded splash image
 * current. A background thread fetches a JSON entry for the app version. When that entry is live
 * and its last-modify value has changed, a download on the main thread stores the file, and its
 * settings go into the PREFS_FILE preferences. At launch showEnterCover picks an image (the quit
 * tip, the downloaded file or a built-in default), shows the cover and starts a timer. The cover
 * closes only once the timer has run and startupMainpageLoadDone has been called, whichever comes
 * second, while two channel values instead run a fixed sequence of logo screens and then poll
 * until closing is allowed.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.HttpCommunication;
import cn.seldanix.process_utils.HttpDownload;
import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.snowman.R;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

public class StartupScreenControl {

	private TvMainActivity mActivity;

	private ImageResourceManager mImageResourceManager;
	private ReleaseTvConfig mTvConfig;
	private String mAdvertisingFilePath = null;
	
	/**
	 * Set true by startupMainpageLoadDone and cleared whenever a cover is shown; it is one of the
	 * conditions canCloseEnterCover needs.
	 */
	private boolean mStartupHtmlReady = false;
	private boolean mUseIntroduceScreen = false;
	private boolean mStartupAdReadyPosted = false;
	
	FrameLayout mPosterScreen;
	private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

	private SharedPreferences mPrefs = null;
	private String mStartupImagePath = "";
	/**
	 * Time the current cover appeared; it stays 0 until a cover is shown, which canCloseEnterCover
	 * treats as not started.
	 */
	private long mStartTime = 0;
	/**
	 * Minimum time in milliseconds the cover stays up, read once in the constructor from the
	 * stored value, so a showing time saved by a download takes effect only on a later
	 * construction.
	 */
	private int mStartupScreenShowingTime = 0;

	private static final int DATA_BLOCK = 1024;

	private static final String TAG = "StartupScreenControl";

	private int mScreenWidth;

	private int mScreenHeight;

	/**
	 * Preference keys inside PREFS_FILE; the download's onDone writes each of the six keys below
	 * the path key.
	 */
	protected static final String startup_image_last_modified = "startup_image_last_modified";
	protected static final String startup_image_path = "startup_image_path";
	protected static final String startup_image_name = "startup_image_name";
	protected static final String startup_image_expire = "startup_image_expire";
	protected static final String startup_image_date_updated = "startup_image_date_updated";
	protected static final String startup_image_showing_time = "startup_image_showing_time";
	protected static final String PREFS_FILE = "startup_image";
	/**
	 * Fallback in milliseconds when no showing time is stored or the JSON entry has none.
	 */
	private final int STARTUP_COVER_SHOWING_TIME = 7000;

	private String mUmengChannel = "";
	FrameLayout image_qrcode;

	public StartupScreenControl(TvMainActivity activity) {
		mActivity = activity;
		mImageResourceManager = ImageResourceManager.getInstance();
		mTvConfig = ReleaseTvConfig.getConfig(mActivity);
		mPosterScreen = (FrameLayout) mActivity
				.findViewById(R.id.introduce_screen);

		mPrefs = mActivity.getApplicationContext().getSharedPreferences(
				PREFS_FILE, Context.MODE_PRIVATE);
		if (mPrefs != null) {
			mStartupScreenShowingTime = mPrefs.getInt(
					startup_image_showing_time, STARTUP_COVER_SHOWING_TIME);
		}
		try {
			ApplicationInfo appInfo = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(),
							PackageManager.GET_META_DATA);
			// The channel value chooses between the two logo sequences and the normal cover in
			// showEnterCover and showGameScreen.
			mUmengChannel = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Check Startup image from Internet
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void checkStartupImageWithServer() {
		// The query is keyed by the current version name, and the request and parsing below run on
		// a new thread rather than the caller's.
		String url = "http://api.seldanix.cn/seldanix/index.php/ad/ad/get_ad_by_version?version="
				+ CurrentAppVersion.getVerName(mActivity);
		new Thread(new Runnable() {

			public void run() {
				String json_str;
				final String image_path;
				final String image_url;
				final String image_file_name;
				final String last_modified;
				final int expire;
				final int showing_time;
				final boolean isExpired;
				try {
					json_str = HttpCommunication
							.getFileStringFromServerNoCache(url);
					Log.i(TAG, "checkStartupImageWithServer(): url=" + url);
					// Only the first array element is used; an empty array or a missing required
					// key throws and the check ends quietly in the catch below.
					JSONArray jArr = new JSONArray(json_str);
					JSONObject startup_image_json = jArr.getJSONObject(0);

					// /////////////////////////////////
					// JSON format
					// {
					// startup: startup image URL
					// last-modify: last modified time string.
					// expire: expire time, in hour.
					// }
					// ////////////////////////////////
					image_path = "/data/data/"
							+ mActivity.getPackageName() + "/startup_image/";
					image_url = startup_image_json
							.getString("startup");
					// 获得文件名
					int file_name_idx = image_url.lastIndexOf('/') + 1;
					// The name is everything after the last slash, e.g. a URL ending in
					// "/img/s1.jpg" gives "s1.jpg".
					image_file_name = image_url
							.substring(file_name_idx);

					// Both paths are resolved canonically and must differ only by the final name,
					// so a name such as ".." that resolves outside the image directory is rejected
					// before anything is deleted or downloaded.
					File image_dir = new File(image_path).getCanonicalFile();
					File image_file = new File(image_dir, image_file_name)
							.getCanonicalFile();
					if (!image_dir.equals(image_file.getParentFile())) {
						throw new IllegalArgumentException(
								"Invalid startup image file name");
					}

					mStartupImagePath = image_path + image_file_name;
					last_modified = startup_image_json
							.getString("last-modify");
					expire = startup_image_json.getInt("expire");
					if (startup_image_json.has("showing-time")) {
						int time = startup_image_json.getInt("showing-time");
						// The server sends seconds, e.g. 5 becomes 5000 ms.
						showing_time = time*1000;
					} else {
						showing_time = STARTUP_COVER_SHOWING_TIME;
					}
					if(startup_image_json.has("isexpired")){
						isExpired = startup_image_json.getBoolean("isexpired");
					}
					else
					{
						// An entry without the flag counts as expired, which deletes any stored
						// image below instead of downloading one.
						isExpired = true;
					}
				} catch (Exception e) {
					Log.e(TAG, "zyl: checkStartupImageWithServer json error");
					return;
				}

				// ////////////////////////////////////
				// Update shared preferences
				// ///////////////////////////////////
				if (mPrefs != null) {
					String lm = mPrefs.getString(
							startup_image_last_modified, null);
					String old_image = mPrefs.getString(startup_image_path,
							null);
					// A download happens only for a live entry whose last-modify differs from the
					// stored one or when none is stored; an equal value means the file on disk
					// belongs to this entry.
					if (!isExpired && (lm == null || !lm.equals(last_modified))) {
						// 删除旧文件
						if (old_image != null)
							DiskIOUtils.deleteFileOrDir(old_image);

						try {
							// The old file is already deleted at this point, so a failure here
							// leaves no image until a later check succeeds.
							DiskIOUtils.createDir(image_path);
						} catch (Exception e) {
							Log.e(TAG, "Create dir failed");
							return;
						}
						
						// HttpDownload is created on the main looper's thread, and its callbacks
						// write the preferences.
						mMainThreadHandler.post(new Runnable() {

							public void run() {
								new HttpDownload(
										image_url, mStartupImagePath,
										new HttpDownload.StatusCallback() {

											public void onProgress(
													double percent) {
												Log.i(TAG,
														"startup image downloading");
											}

											public void onDone() {
												Log.i(TAG,
														"startup image download done");
												// Preferences change only after a complete download,
												// so a failed one keeps the old last-modify and the
												// next check downloads again.
												mPrefs.edit()
														.putString(
																startup_image_path,
																mStartupImagePath)
														.commit();
												mPrefs.edit()
														.putString(
																startup_image_name,
																image_file_name)
														.commit();
												mPrefs.edit()
														.putInt(startup_image_expire,
																expire)
														.commit();
												mPrefs.edit()
												.putInt(startup_image_showing_time,
														showing_time)
												.commit();
												mPrefs.edit()
														.putString(
																startup_image_last_modified,
																last_modified)
														.commit();
												// The download time starts the expire countdown
												// tested in the last branch below.
												mPrefs.edit()
														.putLong(startup_image_date_updated,
																System.currentTimeMillis())
														.commit();
											}

											public void onError(int error_code) {
												Log.i(TAG,
														"startup image download error, error_code="
																+ error_code);
												// The partial file is removed and the field cleared;
												// the stored preferences keep their previous values.
												DiskIOUtils
														.deleteFileOrDir(mStartupImagePath);
												mStartupImagePath = null;
											}
										});

							}

						});
					} else if (isExpired) {
						// The stored path entry is kept, but showEnterCover checks that the file
						// exists and otherwise falls back to a built-in image.
						if (old_image != null) {
							DiskIOUtils.deleteFileOrDir(old_image);
						}
						// Removing the stored time makes the next launch fall back to the 7000 ms
						// default; without the stored last-modify, a live entry is fetched again.
						mPrefs.edit().remove(startup_image_showing_time)
								.remove(startup_image_last_modified).commit();
					} else {
						// The same entry is dropped once it is older than expire hours, e.g.
						// expire 24 allows 24 × 3,600,000 = 86,400,000 ms since the last download;
						// a stored expire of 0 or no stored date makes the test pass at once.
						int expired_hours = mPrefs.getInt(
								startup_image_expire, 0);
						long date_updated = mPrefs.getLong(
								startup_image_date_updated, 0);
						if ((System.currentTimeMillis() - date_updated) > expired_hours
								* (60L * 60 * 1000)) {
							if (old_image != null){
								DiskIOUtils.deleteFileOrDir(old_image);
							}
							// Only the showing time is removed; last-modify stays, so the same
							// entry is not downloaded again until the server's value changes.
							mPrefs.edit().remove(startup_image_showing_time).commit();
						}
					}
				}
			}
		}).start();
	}

	public void showEnterCover() {

		// Either of the two channel values runs its own logo sequence and skips the image choice
		// and timer below.
		if (!mUmengChannel.equals("")
				&& mUmengChannel.equalsIgnoreCase("egame")) {
			showEgameLogo();
		} else if (!mUmengChannel.equals("")
				&& mUmengChannel.equalsIgnoreCase("ali")) {
			showAliGameLogo();
		}
		else {
			boolean isStartupImageReady = false;
			boolean isFirstStartApp = false;
			CurrentAppVersion.getVerName(mActivity);
			final FrameLayout image_container = (FrameLayout) mActivity
					.findViewById(R.id.startup_screen_image_container);
			// Check if exit game to seldanix.
			if (mPrefs != null)
				if (mPrefs.getInt("game_start", 0) == 1) {
					mImageResourceManager.loadImage(image_container,
							R.drawable.tips_game_quit);
					isStartupImageReady = true;
					isFirstStartApp = true;
					Log.d(TAG,
							"wlw:exit_game_start_seldanix:" + isStartupImageReady
									+ "game_start="
									+ mPrefs.getInt("game_start", 0));
				}
			if (!isFirstStartApp) {
				// Use downloaded image.
				if (mPrefs != null)
					if (mPrefs.getString(startup_image_path, null) != null) {
						final String image_path = mPrefs.getString(
								startup_image_path, null);
						// The path can outlive its file (see the expiry branches), so existence is
						// checked before use.
						if (DiskIOUtils.isFileExist(image_path)) {
							mImageResourceManager.loadImageFromFile(
									image_container, image_path);
							isStartupImageReady = true;
						}
					}
			}

			// Use default images.
			if (!isStartupImageReady) {
				// The image is chosen by the suffix of the production mode; if no suffix matches,
				// resource_id stays 0.
				int resource_id = 0;
				if (mTvConfig.mProductionMode.endsWith("browser")) {
					resource_id = R.drawable.startup_image;
				} else if (mTvConfig.mProductionMode.endsWith("game")) {
					resource_id = R.drawable.startup_image_game;
				} else if (mTvConfig.mProductionMode.endsWith("assist")) {
					resource_id = R.drawable.startup_image;
				} else if (mTvConfig.mProductionMode.endsWith("education")) {
					resource_id = R.drawable.startup_image_education;
				}
				mImageResourceManager.loadImage(image_container,
						resource_id);
			}
			
			FrameLayout startup_screen = (FrameLayout) mActivity
					.findViewById(R.id.startup_screen);
			startup_screen.setVisibility(View.VISIBLE);
			
			SurfaceView sv = new SurfaceView(mActivity);
			startup_screen.addView(sv, new LinearLayout.LayoutParams(0, 0));

			// Clearing the ready flag and stamping the start time begin a new wait; both the timer
			// and startupMainpageLoadDone call canCloseEnterCover, and whichever runs second
			// closes the cover.
			mStartupHtmlReady = false;
			mStartTime = System.currentTimeMillis();
			mMainThreadHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (canCloseEnterCover()) {
						closeEnterCover();
					}
				}
			}, mStartupScreenShowingTime);
		}
	}
	
	/**
	 * Called when the main page has loaded; it closes the cover at once only if the minimum time
	 * has passed, otherwise the pending timer or polling closes it.
	 */
	public void startupMainpageLoadDone() {
		mStartupHtmlReady = true;
		if (canCloseEnterCover()) {
			closeEnterCover();
		}
	}

	/**
	 * Marks the activity usable, hides the cover, releases its image and writes game_start 0 so
	 * the quit tip is not chosen again.
	 */
	private void closeEnterCover() {
		mActivity.setActivityIsReadyToUse();
		FrameLayout startup_screen = (FrameLayout) mActivity
				.findViewById(R.id.startup_screen);
		startup_screen.setVisibility(View.GONE);
		FrameLayout image_container = (FrameLayout) mActivity
				.findViewById(R.id.startup_screen_image_container);
		mImageResourceManager.unloadImage(image_container);
		if (mPrefs != null) {
			int game_start = 0;
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt("game_start", game_start);
			editor.commit();
		}
	}

	/**
	 * Requires a loaded page, a started cover and at least the showing time minus 100 ms elapsed;
	 * the slack lets a timer posted for exactly the showing time pass, e.g. with 7000 ms any
	 * elapsed time above 6900 qualifies.
	 */
	private boolean canCloseEnterCover() {
		return (mStartupHtmlReady
				&& mStartTime != 0 && System
				.currentTimeMillis() - mStartTime > mStartupScreenShowingTime - 100);
	}

	/**
	 * First step of the first channel's sequence: shows its logo for 2500 ms and then
	 * showGameScreen; the start time set here is what canCloseEnterCover measures for the whole
	 * sequence.
	 */
	public void showEgameLogo() {
		int resource_id = 0;
		final FrameLayout image_container = (FrameLayout) mActivity
				.findViewById(R.id.startup_screen_image_container);
		resource_id = R.drawable.egame_logo;
		mImageResourceManager.loadImage(image_container, resource_id);

		FrameLayout startup_screen = (FrameLayout) mActivity
				.findViewById(R.id.startup_screen);
		startup_screen.setVisibility(View.VISIBLE);

		SurfaceView sv = new SurfaceView(mActivity);
		startup_screen.addView(sv, new LinearLayout.LayoutParams(0, 0));

		mStartupHtmlReady = false;
		mStartTime = System.currentTimeMillis();
		mMainThreadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showGameScreen();
			}
		}, 2500);
	}

	/**
	 * Middle step of both channel sequences: swaps the logo for the game image and after 2000 ms
	 * either shows the remote screen or starts polling, depending on the channel.
	 */
	public void showGameScreen() {
		int resource_id = 0;
		final FrameLayout image_container = (FrameLayout) mActivity
				.findViewById(R.id.startup_screen_image_container);
		mImageResourceManager.unloadImage(image_container);
		resource_id = R.drawable.startup_image_game;
		mImageResourceManager.loadImage(image_container, resource_id);

		FrameLayout startup_screen = (FrameLayout) mActivity
				.findViewById(R.id.startup_screen);
		startup_screen.setVisibility(View.VISIBLE);

		SurfaceView sv = new SurfaceView(mActivity);
		startup_screen.addView(sv, new LinearLayout.LayoutParams(0, 0));

		// E.g. the first channel reaches its first close check after 2500 + 2000 + 1500 = 6000 ms;
		// with 7000 ms showing time that check fails, and the retry at 7000 ms closes the cover if
		// the page has loaded.
		if (!mUmengChannel.equals("")
				&& mUmengChannel.equalsIgnoreCase("egame")) {
			mMainThreadHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showRemoteScreen();
				}
			}, 2000);
		} else if (!mUmengChannel.equals("")
				&& mUmengChannel.equalsIgnoreCase("ali")) {
			mMainThreadHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkCloseEnterCover();
				}
			}, 2000);
		}
	}

	/**
	 * Same steps as showEgameLogo with the other logo; this sequence reaches checkCloseEnterCover
	 * after 2500 + 2000 = 4500 ms.
	 */
	public void showAliGameLogo() {
		int resource_id = 0;
		final FrameLayout image_container = (FrameLayout) mActivity
				.findViewById(R.id.startup_screen_image_container);
		resource_id = R.drawable.aligame_logo;
		mImageResourceManager.loadImage(image_container, resource_id);

		FrameLayout startup_screen = (FrameLayout) mActivity
				.findViewById(R.id.startup_screen);
		startup_screen.setVisibility(View.VISIBLE);

		SurfaceView sv = new SurfaceView(mActivity);
		startup_screen.addView(sv, new LinearLayout.LayoutParams(0, 0));

		mStartupHtmlReady = false;
		mStartTime = System.currentTimeMillis();
		mMainThreadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showGameScreen();
			}
		}, 2500);
	}

	/**
	 * Last screen of the first channel's sequence, shown for 1500 ms before close checks begin.
	 */
	public void showRemoteScreen() {
		int resource_id = 0;
		final FrameLayout image_container = (FrameLayout) mActivity
				.findViewById(R.id.startup_screen_image_container);
		mImageResourceManager.unloadImage(image_container);
		resource_id = R.drawable.egame_remote;
		mImageResourceManager.loadImage(image_container, resource_id);

		FrameLayout startup_screen = (FrameLayout) mActivity
				.findViewById(R.id.startup_screen);
		startup_screen.setVisibility(View.VISIBLE);

		SurfaceView sv = new SurfaceView(mActivity);
		startup_screen.addView(sv, new LinearLayout.LayoutParams(0, 0));

		mMainThreadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkCloseEnterCover();
			}
		}, 1500);
	}

	/**
	 * Re-posts itself every 1000 ms with no retry limit until canCloseEnterCover allows closing.
	 */
	public void checkCloseEnterCover() {
		if (canCloseEnterCover()) {
			closeEnterCover();
		} else {
			mMainThreadHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkCloseEnterCover();
				}
			}, 1000);
		}
	}
}
