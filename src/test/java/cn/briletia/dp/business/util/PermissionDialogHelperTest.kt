/*
 * Checks that showPermissionDialog adds, in the order given, a row with label and icon for each
 * permission it describes that is not yet granted. READ_PHONE_STATE, granted first, and
 * READ_CONTACTS get no row.
 */
package cn.briletia.dp.business.util

import android.Manifest
import android.widget.LinearLayout
import android.widget.TextView
import cn.briletia.dp.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PermissionDialogHelperTest {

    @Test
    fun aRowForEachKnownPermissionNotGranted() {
        // A fully set-up activity supplies the context and application whose granted permissions
        // the helper checks.
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        PermissionDialogHelper.showPermissionDialog(
            activity, null, null,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS
        )
        // getLatestDialog reads the last dialog shown, so the helper must have shown it before
        // returning.
        val container = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.permission_introduce_container)
        val rows = (0 until container.childCount).map { container.getChildAt(it) }
        assertEquals(listOf("相机", "日历", "地理定位", "录音", "存储空间"),
            rows.map { it.findViewById<TextView>(R.id.tv_permission_introduce).text.toString() })
        assertEquals(
            listOf(R.drawable.icon_permission_camera, R.drawable.icon_permission_calendar, R.drawable.icon_permission_location,
                R.drawable.icon_permission_record, R.drawable.icon_permission_sdcard),
            rows.map { shadowOf(it.findViewById<android.widget.ImageView>(R.id.iv_permission_introduce).drawable).createdFromResId }
        )
    }
}
