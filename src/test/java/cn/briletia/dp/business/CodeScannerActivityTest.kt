package cn.briletia.dp.business

import android.app.Activity
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CodeScannerActivityTest {

    @Test
    fun backCancelsAndManualInputAsksForCodeInput() {
        val back = Robolectric.buildActivity(CodeScannerActivity::class.java).setup().get()
        back.findViewById<View>(R.id.back).performClick()
        assertTrue(back.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)

        val manual = Robolectric.buildActivity(CodeScannerActivity::class.java).setup().get()
        manual.findViewById<View>(R.id.use_plate_input).performClick()
        assertTrue(manual.isFinishing)
        assertEquals(CodeScannerActivity.RESULT_TO_CODE_INPUT, shadowOf(manual).resultCode)
    }
}
