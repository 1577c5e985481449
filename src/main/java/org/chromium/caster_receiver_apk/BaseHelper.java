/*
 * Registers the app's shared base modules with the main activity in three stages that follow the
 * helper lifecycle. The constructor adds the image resource manager, debug helper, quick getter
 * and device UUID provider. onBrowserStarting adds the IME visibility sensor once the content view
 * container exists. onBrowserReady builds the user log from the UUID module and exposes that same
 * module to web pages, so it relies on the constructor having registered "DeviceUuidFactory".
 */
package org.chromium.caster_receiver_apk;

import android.os.Handler;
import android.os.Looper;

import cn.seldanix.base.DebugHelper;
import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.DeviceUuidFactory;
import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.snowman.R;

import org.chromium.caster_receiver_apk.SubModule.NativeImeVisibleSensor;
import org.chromium.caster_receiver_apk.SubModule.QuickGetter;
import org.chromium.userlog.UserLog;

public class BaseHelper extends TvMainActivity.ModulesHelper {
	private static final String TAG = "BaseHelper";

	public BaseHelper(TvMainActivity main_activity) {
		super(main_activity);

		// The handler is bound to the main looper, so any work the manager posts through it runs
		// on the UI thread.
		ImageResourceManager.initial(main_activity, new Handler(Looper.getMainLooper()));
		putModule("ImageResourceManager", ImageResourceManager.getInstance());

		putModule("DebugHelper", new DebugHelper(main_activity));

		putModule("QuickGetter", new QuickGetter());

		// Provides the device UUID, also exposed to web pages as "jDeviceUuid"
		putModule("DeviceUuidFactory", new DeviceUuidFactory(main_activity));
	}
	
	@Override
	public void onBrowserStarting() {
		// Ime sensor can be instantied along with browser
		putModule("NativeImeVisibleSensor",
				new NativeImeVisibleSensor(tv_main_activity_
						.findViewById(R.id.content_view_container)));
	}
	
	@Override
	public void onBrowserReady() {
		// The UUID comes from the module registered in the constructor, and the same instance is
		// later exposed to JavaScript, so the log and pages see one identifier.
		putModule("UserLog", new UserLog(tv_main_activity_, ReleaseTvConfig.getRealDeviceName(tv_main_activity_),0, ((DeviceUuidFactory) getModule("DeviceUuidFactory"))
				.getDeviceUuid(), CurrentAppVersion.getVerName(tv_main_activity_)));

		// Add a Global JS interface for all web client
		QuickGetter.getContentViewProxy(tv_main_activity_).addJavascriptInterface(
				getModule("DeviceUuidFactory"), "jDeviceUuid");
	}
}
