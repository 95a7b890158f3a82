/*
 * Builder collects a title, a content view and the positive button's text and listener. build then
 * creates the dialog, inflates its layout and wires these in, and the caller still has to show it.
 */
package cn.briletia.dp.business.dialog

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import cn.briletia.dp.R

/**
 * The app's dialog: a title, a content view and one positive button.
 */
class CustomDialog(activity: Activity) : Dialog(activity) {

    /**
     * activity may be null here, but build requires it non-null and throws otherwise.
     */
    class Builder(private val activity: Activity?) {
        private var view: View? = null
        private var title: String? = null
        private var positiveText: String? = null
        private var positiveListener: DialogInterface.OnClickListener? = null

        fun setView(view: View): Builder {
            this.view = view
            return this
        }

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setPositiveButton(text: String, listener: DialogInterface.OnClickListener?): Builder {
            positiveText = text
            positiveListener = listener
            return this
        }

        fun build(): CustomDialog {
            val dialog = CustomDialog(activity!!)
            // The title bar must be removed before setContentView, since window features can't be
            // requested once content is added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_custom)
            // A title or button text left unset is null and shows as empty text.
            dialog.findViewById<TextView>(R.id.dialog_title).text = title
            // addView throws if the view already has a parent, so one builder's view can't go into
            // two built dialogs.
            view?.let { dialog.findViewById<FrameLayout>(R.id.dialog_content).addView(it) }
            val button = dialog.findViewById<Button>(R.id.dialog_positive)
            button.text = positiveText
            // The button tells the listener first, then closes the dialog.
            button.setOnClickListener {
                positiveListener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
                dialog.dismiss()
            }
            return dialog
        }
    }
}
