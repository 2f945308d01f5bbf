/*
 * Opens the app the way a launcher would and reports what it shows, for a person to read rather
 * than for assertions. It finds the launcher activity through the package manager instead of
 * naming it, so it follows whatever the manifest declares. After setup it gives the main looper
 * 2.5 s of clock, then walks the added fragments and the view tree. Native graphics mode makes the
 * decor view draw real pixels, and the qualifiers fix the screen at 360x640 dp at xhdpi (2x), so
 * the PNG is 720x1280 px.
 */
package com.obnenor.merge

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command: creates the Application and the launcher activity from the manifest, as a launcher would,
 * lets the main looper run, prints the screen shown (top fragments) with its visible texts and writes
 * target/screenshots/launch.png. Not part of the suite (no Surefire default pattern matches it); run with
 *   mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App::class, qualifiers = "w360dp-h640dp-xhdpi")
class Launch {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        // getLaunchIntentForPackage returns null when no activity declares MAIN/LAUNCHER, and the
        // run then stops with this message.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest yet: MainActivity is not in the build")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        println("Launcher activity: ${cls.name}")
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // Five 500 ms steps move the clock 2.5 s, so posts delayed by up to that long run in
        // order.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)) }

        // Only a FragmentActivity has a support fragment manager to list.
        if (activity is FragmentActivity) {
            println("Screen: " + fragments(activity.supportFragmentManager.fragments).joinToString(" > "))
        }
        val root = activity.window.decorView
        val file = File("target/screenshots/launch.png")
        capture(root, file)
        println("Visible texts:")
        visibleTexts(root).forEach { println("  - $it") }
        println("Screenshot: ${file.absolutePath}")
    }

    /**
     * Depth-first: each added fragment is followed by its own children, so the joined line reads
     * parent > child > grandchild.
     */
    private fun fragments(list: List<Fragment>): List<String> =
        list.filter { it.isAdded }.flatMap { listOf(it.javaClass.simpleName) + fragments(it.childFragmentManager.fragments) }

    /**
     * isShown is false when the view or any ancestor is not visible, so a hidden group drops its
     * whole subtree. TextView subclasses such as Button and EditText match before the ViewGroup
     * branch.
     */
    private fun visibleTexts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { visibleTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Draws [view] (laid out to the window size) into a bitmap and writes it as PNG. */
    private fun capture(view: View, file: File) {
        // A decor view that was never laid out has zero size, and createBitmap rejects a zero
        // width or height. It is therefore measured and laid out to the display size first.
        if (view.width == 0 || view.height == 0) {
            val dm = view.resources.displayMetrics
            view.measure(
                View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY)
            )
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        // ARGB_8888 uses 4 bytes per pixel: 720x1280 comes to 3,686,400 bytes.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory; mkdirs creates target/screenshots on the
        // first run. PNG is lossless, so the quality value of 100 changes nothing.
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
