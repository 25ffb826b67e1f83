// The app's start on this machine (the README's start command runs it): starts the stand-in
// services (stubs.Host), launches SplashActivity under Robolectric as the Android host, follows
// every Activity the app starts, and after the start and after each typed step prints the texts of
// the screen reached and saves it as a PNG. Steps come from the system property start.steps, one
// per line: "click TEXT", "type LABEL=TEXT" (or "type #N=TEXT" for the N-th field), "back",
// "wait SECONDS".
package stubs.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.zalvafen.androidexample.presentation.activity.SplashActivity
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import stubs.Host

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    @Test
    fun start() {
        launch(Intent(ApplicationProvider.getApplicationContext(), SplashActivity::class.java))
        settle()
        show(0, "start")
        System.getProperty("start.steps").orEmpty().lines().map(String::trim).filter(String::isNotEmpty)
            .forEachIndexed { index, step ->
                perform(step)
                settle()
                show(index + 1, step)
            }
    }

    private fun launch(intent: Intent) {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        controllers += Robolectric.buildActivity(type, intent).setup()
    }

    /** Runs the main looper and background work until no Activity starts and the texts stay the same. */
    private fun settle() {
        var last = ""
        var stableRounds = 0
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
            val next = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
            if (next != null) {
                launch(next)
                stableRounds = 0
                return@repeat
            }
            val texts = texts(currentActivity()).joinToString("|")
            stableRounds = if (texts == last) stableRounds + 1 else 0
            last = texts
            if (stableRounds >= 15) return
        }
    }

    private fun currentActivity(): Activity =
        controllers.map { it.get() }.lastOrNull { !it.isFinishing && !it.isDestroyed } ?: controllers.last().get()

    private fun show(index: Int, step: String) {
        val activity = currentActivity()
        println("=== [$index] $step -> ${activity.javaClass.simpleName}")
        texts(activity).forEach { println("  $it") }
        val root = activity.window.decorView
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            windows(activity).forEach { window ->
                val location = IntArray(2).also(window::getLocationOnScreen)
                canvas.save()
                canvas.translate(location[0].toFloat(), location[1].toFloat())
                window.draw(canvas)
                canvas.restore()
            }
            val file = File(System.getProperty("start.out", "target/start"), "screen-$index.png")
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  (screenshot: ${file.absolutePath})")
        }
    }

    private fun texts(activity: Activity): List<String> {
        val result = mutableListOf<String>()
        fun visit(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { result += "[field] ${it.text}" }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { result += it.text }
            node.children.forEach(::visit)
        }
        windows(activity).flatMap(::views).forEach { view ->
            when (view) {
                is ViewRootForTest -> visit(view.semanticsOwner.unmergedRootSemanticsNode)
                is TextView -> if (view.isShown && view.text.isNotEmpty()) result += view.text.toString()
            }
        }
        return result
    }

    /** The Activity's window and the dialogs and popups above it, topmost last. */
    private fun windows(activity: Activity): List<View> {
        val all = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
        return all.drop(all.indexOf(activity.window.decorView).coerceAtLeast(0)).filter { it.isShown }
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun nodes(activity: Activity): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return windows(activity).flatMap(::views).filterIsInstance<ViewRootForTest>()
            .flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun perform(step: String) {
        val activity = currentActivity()
        val command = step.substringBefore(' ')
        val argument = step.substringAfter(' ', "")
        when (command) {
            "click" -> {
                val node = nodes(activity).lastOrNull { node ->
                    node.config.getOrNull(SemanticsActions.OnClick) != null && node.textContains(argument)
                }
                if (node != null) {
                    node.config[SemanticsActions.OnClick].action?.invoke()
                } else {
                    windows(activity).flatMap(::views).lastOrNull { it is TextView && it.text.toString() == argument }
                        ?.performClick() ?: println("  (no clickable '$argument')")
                }
            }
            "type" -> {
                val label = argument.substringBefore('=')
                val text = argument.substringAfter('=')
                val fields = nodes(activity).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
                val field = if (label.startsWith("#")) fields.getOrNull(label.drop(1).toInt()) else fields.firstOrNull { it.textContains(label) }
                field?.config?.get(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(text))
                    ?: println("  (no field '$label')")
            }
            "back" -> (activity as? androidx.activity.ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
            "wait" -> Thread.sleep((argument.toDoubleOrNull() ?: 1.0).times(1000).toLong())
            else -> println("  (unknown step '$step')")
        }
    }

    private fun SemanticsNode.textContains(text: String): Boolean =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text.contains(text) } == true ||
            config.getOrNull(SemanticsProperties.EditableText)?.text?.contains(text) == true ||
            config.getOrNull(SemanticsProperties.ContentDescription)?.any { it.contains(text) } == true

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServices() {
            Host.start()
            println("backend: ${Host.backend.baseUrl()}  mail: ${Host.mail.host()} imap ${Host.mail.imapPort()} smtp ${Host.mail.smtpPort()}")
        }
    }
}
