/*
 * Shows a modal dialog asking the user to grant those of the given permissions that are not yet
 * granted. Each permission is checked against the application context. Each missing one of six
 * known permissions gets an icon-and-label row inflated into the dialog's list, while other
 * permissions get no row. The dialog has a single positive button wired to confirmListener and
 * does not request any permission itself, so that is up to the listener.
 */
package cn.briletia.dp.business.util

import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import cn.briletia.common.AppGlobals
import cn.briletia.dp.R
import cn.briletia.dp.business.dialog.CustomDialog

object PermissionDialogHelper {

    fun showPermissionDialog(
        activity: Activity?,
        confirmListener: DialogInterface.OnClickListener?,
        cancelListener: DialogInterface.OnCancelListener?,
        vararg permissions: String
    ) {
        // The view is inflated without a parent and cast to LinearLayout, so the root of
        // dialog_permission_content must be a LinearLayout or the cast throws.
        val contentView = LayoutInflater.from(activity).inflate(
            R.layout.dialog_permission_content, null, false
        ) as LinearLayout
        val tvMsg = contentView.findViewById<TextView>(R.id.tv_permission_dialog_title)
        val permissionIntroduceContainer =
            contentView.findViewById<LinearLayout>(R.id.permission_introduce_container)

        val requestPermissionList = ArrayList<String>()
        // Only missing permissions add rows. If every permission is already granted, the list
        // stays empty but the dialog is still shown.
        permissions.forEach {
            if (!isPermissionGranted(it)) {
                requestPermissionList.add(it)
                val introduceView = createPermissionItem(permissionIntroduceContainer, it)
                if (introduceView != null) {
                    permissionIntroduceContainer.addView(introduceView)
                }
            }
        }

        tvMsg.text = "为了提供优质的车主服务，需要您为微车智慧商家开启以下基础权限"

        val builder = CustomDialog.Builder(activity)
        builder.setView(contentView)
        builder.setTitle("权限申请")
        builder.setPositiveButton("去授权", confirmListener)
        val permissionDialog = builder.build()
        permissionDialog.setCanceledOnTouchOutside(false)
        // Once cancelable is false, neither back nor an outside touch cancels the dialog, so
        // cancelListener runs only if something calls cancel() directly.
        permissionDialog.setCancelable(false)
        permissionDialog.setOnCancelListener(cancelListener)
        permissionDialog.show()
    }

    /**
     * The check uses the application context from AppGlobals, not the activity passed to
     * showPermissionDialog.
     */
    private fun isPermissionGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            AppGlobals.getContext(),
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Maps each of the six supported permissions to its icon and label. Any other permission, and
     * null, gives null, so that permission shows no row.
     */
    private fun createPermissionItem(container: LinearLayout, permission: String?): View? {
        when (permission) {
            android.Manifest.permission.READ_PHONE_STATE -> return createItemView(
                container,
                R.drawable.icon_permission_device,
                "设备信息"
            )
            android.Manifest.permission.CAMERA -> return createItemView(
                container,
                R.drawable.icon_permission_camera,
                "相机"
            )
            android.Manifest.permission.WRITE_CALENDAR -> return createItemView(
                container,
                R.drawable.icon_permission_calendar,
                "日历"
            )
            android.Manifest.permission.ACCESS_FINE_LOCATION -> return createItemView(
                container,
                R.drawable.icon_permission_location,
                "地理定位"
            )
            android.Manifest.permission.RECORD_AUDIO -> return createItemView(
                container,
                R.drawable.icon_permission_record,
                "录音"
            )
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE -> return createItemView(
                container,
                R.drawable.icon_permission_sdcard,
                "存储空间"
            )
            else -> return null
        }
    }

    /**
     * Inflates with the container as parent but attachToRoot false, so the row takes layout params
     * suited to the LinearLayout and the caller adds it.
     */
    private fun createItemView(container: LinearLayout, iconResId: Int, name: String): View {
        val itemView = LayoutInflater.from(AppGlobals.getContext()).inflate(
            R.layout.item_permission_content, container, false
        )
        val ivItem = itemView.findViewById<ImageView>(R.id.iv_permission_introduce)
        val tvItem = itemView.findViewById<TextView>(R.id.tv_permission_introduce)
        ivItem.setImageResource(iconResId)
        tvItem.text = name
        return itemView
    }
}
