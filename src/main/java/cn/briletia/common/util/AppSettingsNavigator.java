/*
 * Sends the user to this app's page in the system settings, and the return reaches the activity's
 * onActivityResult under the given request code.
 */
package cn.briletia.common.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 打开本应用在系统设置中的详情页
 */
public class AppSettingsNavigator {

    public static void openAppSettings(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, requestCode);
    }
}
