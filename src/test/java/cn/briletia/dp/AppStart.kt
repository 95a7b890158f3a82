/*
 * Takes the launcher activity through create, start and resume. It then draws the whole window
 * into a bitmap of the window's size and writes it as a PNG. Finally it prints the page the
 * WebView loaded and each JavaScript name whose registered object is the very one the activity
 * lists.
 */
package cn.briletia.dp

import android.graphics.Bitmap
import android.graphics.Canvas
import cn.briletia.dp.business.WebActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric, its Android host here (the README's start command):
 * DpApplication, then the launcher WebActivity; saves its window to target/app-start.png and
 * prints the JavaScript names it registered.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(WebActivity::class.java).setup().get()
        val decor = activity.window.decorView
        // The decor view has its size only after setup's layout; a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/app-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window saved to ${file.absolutePath}")
        val shadowWebView = shadowOf(activity.webView.view as android.webkit.WebView)
        println("Page: ${shadowWebView.lastLoadedUrl}")
        // === compares identity, so a name is printed only when the WebView holds that exact
        // bridge object.
        activity.javascriptInterfaces.forEach { (name, bridge) ->
            if (shadowWebView.getJavascriptInterface(name) === bridge) {
                println("JavaScript interface: $name -> ${bridge.javaClass.name}")
            }
        }
    }
}
