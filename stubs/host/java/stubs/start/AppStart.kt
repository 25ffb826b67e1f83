// The app's start on this machine (the README's start command runs it): starts the stand-in
// services (stubs.Host), launches SplashActivity under Robolectric as the Android host, follows
// every Activity the app starts, hands a finished Activity's result to the one that started it for
// a result and destroys it, and after the start and after each typed step prints the texts of the
// screen reached (and the last toast) and saves it as a PNG. Like the device it stands in for, it is
// online and has a web browser; what the app opens in another app (no component) is printed, not
// run. Steps come from the system property start.steps, one per line: "click TEXT" (a shown text, a
// description or a click's label; a disabled one is skipped), "longclick TEXT", "type LABEL=TEXT"
// (or "type #N=TEXT" for the N-th field; Compose fields first, then Android EditTexts, typed at the
// cursor), "swipe X1 Y1 X2 Y2" (a finger dragged in the PNG's pixels), "back", "wait SECONDS",
// "pick PATH" (answers the app's pending request to another app, e.g. a file picker, with that file
// through a content provider that gives its name and size, as the system picker does).
package stubs.start

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.zalvafen.androidexample.presentation.activity.SplashActivity
import java.io.File
import java.net.URLConnection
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.Device
import stubs.Host

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    /** An Activity run here, the one that started it and the request code it was started with (-1: no result). */
    private class Screen(val controller: ActivityController<out Activity>, val starter: Activity?, val intent: Intent, val requestCode: Int)

    private val screens = mutableListOf<Screen>()

    /** The last request for a result sent to another app (a picker), answered by the step "pick". */
    private var outsideRequest: Pair<Activity, Intent>? = null

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun start() {
        // Frames run as the clock passes each vsync, not at once: endless frame work (a popup
        // following its anchor) then leaves the main looper idle between frames, as on a device.
        ShadowChoreographer.setPaused(true)
        Device.online(app)
        Device.installBrowser(app)
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        launch(Intent(app, SplashActivity::class.java), null, -1)
        settle()
        show(0, "start")
        System.getProperty("start.steps").orEmpty().lines().map(String::trim).filter(String::isNotEmpty)
            .forEachIndexed { index, step ->
                if (screens.isEmpty()) return
                perform(step)
                settle()
                show(index + 1, step)
            }
    }

    private fun launch(intent: Intent, starter: Activity?, requestCode: Int) {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        screens += Screen(Robolectric.buildActivity(type, intent).setup(), starter, intent, requestCode)
    }

    /**
     * Runs the Activities the app started since the last look, in the order started; an intent for
     * another app (no component) is printed and, when it asks for a result, kept for "pick".
     */
    private fun startRequested(): Boolean {
        val top = screens.lastOrNull()?.controller?.get() ?: return false
        val started = generateSequence { shadowOf(app).nextStartedActivity?.let { shadowOf(top).nextStartedActivityForResult } }
            .toList().asReversed()
        started.forEach { request ->
            if (request.intent.component != null) {
                launch(request.intent, top, request.requestCode)
            } else {
                println("  (opens in another app: ${request.intent.action} ${request.intent.dataString ?: request.intent.type.orEmpty()})")
                if (request.requestCode >= 0) outsideRequest = top to request.intent
            }
        }
        return started.isNotEmpty()
    }

    /** Destroys each finished Activity and hands its result to the Activity that started it for one. */
    private fun closeFinished(): Boolean {
        val finished = screens.filter { it.controller.get().isFinishing }
        finished.forEach { screen ->
            val activity = screen.controller.get()
            screen.controller.pause().stop().destroy()
            screens -= screen
            val starter = screen.starter
            if (screen.requestCode >= 0 && starter != null && !starter.isDestroyed) {
                shadowOf(starter).receiveResult(screen.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
            }
        }
        return finished.isNotEmpty()
    }

    /**
     * Runs the main looper and background work until no Activity starts or ends, no progress
     * indicator spins and the texts stay the same.
     */
    private fun settle() {
        var last = ""
        var stableRounds = 0
        repeat(100) {
            if (screens.isEmpty()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
            if (startRequested() or closeFinished() || screens.isEmpty()) {
                stableRounds = 0
                return@repeat
            }
            val texts = texts(currentActivity()).joinToString("|")
            // A spinning progress indicator means the app is still at work, as a user waits for it.
            val busy = nodes(currentActivity()).any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate }
            stableRounds = if (texts == last && !busy) stableRounds + 1 else 0
            last = texts
            if (stableRounds >= 25) return
        }
    }

    private fun currentActivity(): Activity = screens.last().controller.get()

    private fun show(index: Int, step: String) {
        val activity = screens.lastOrNull()?.controller?.get() ?: return println("=== [$index] $step -> (the app has closed its last screen)")
        println("=== [$index] $step -> ${activity.javaClass.simpleName}")
        texts(activity).forEach { println("  $it") }
        if (ShadowToast.shownToastCount() > 0) println("  (toast) ${ShadowToast.getTextOfLatestToast()}")
        ShadowToast.reset()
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
                is ViewRootForTest -> visit(view.apply { measureAndLayoutForTest() }.semanticsOwner.unmergedRootSemanticsNode)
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
            .flatMap { it.measureAndLayoutForTest(); all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun perform(step: String) {
        val activity = currentActivity()
        val command = step.substringBefore(' ')
        val argument = step.substringAfter(' ', "")
        when (command) {
            "click", "longclick" -> {
                val action = if (command == "click") SemanticsActions.OnClick else SemanticsActions.OnLongClick
                // A shown text goes before an icon's description.
                val clickable = nodes(activity).filter { it.config.getOrNull(action) != null }
                val node = clickable.lastOrNull { it.textContains(argument, described = false) }
                    ?: clickable.lastOrNull { it.textContains(argument) || it.config[action].label?.contains(argument) == true }
                val view = if (node == null) windows(activity).flatMap(::views).lastOrNull { it is TextView && it.text.toString() == argument } else null
                when {
                    node?.config?.contains(SemanticsProperties.Disabled) == true || view?.isEnabled == false -> println("  ('$argument' is disabled)")
                    node != null -> node.config[action].action?.invoke()
                    else -> view?.let { if (command == "click") it.performClick() else it.performLongClick() } ?: println("  (no clickable '$argument')")
                }
            }
            "type" -> {
                val label = argument.substringBefore('=')
                val text = argument.substringAfter('=')
                val fields = nodes(activity).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
                val edits = windows(activity).flatMap(::views).filterIsInstance<EditText>().filter { it.isShown }
                val index = if (label.startsWith("#")) label.drop(1).toInt() else null
                val field = if (index != null) fields.getOrNull(index) else fields.firstOrNull { it.textContains(label) }
                val edit = if (index != null) edits.getOrNull(index - fields.size) else edits.firstOrNull { it.hint?.contains(label) == true }
                when {
                    field != null -> field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
                    // As a keyboard types: focus, then the text committed at the cursor.
                    edit != null -> edit.run { requestFocus(); onCreateInputConnection(EditorInfo())?.commitText(text, 1) }
                    else -> println("  (no field '$label')")
                }
            }
            "swipe" -> swipe(argument.split(' ').mapNotNull(String::toFloatOrNull))
            "back" -> (activity as? androidx.activity.ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
            "wait" -> Thread.sleep((argument.toDoubleOrNull() ?: 1.0).times(1000).toLong())
            "pick" -> outsideRequest?.let { (starter, request) ->
                outsideRequest = null
                val picked = Uri.Builder().scheme("content").authority(PickedFiles.AUTHORITY).path(File(argument).absolutePath).build()
                shadowOf(starter).receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
            } ?: println("  (no request for a file is open)")
            else -> println("  (unknown step '$step')")
        }
    }

    /** A finger put down at (x1, y1), moved to (x2, y2) over several frames and lifted. */
    private fun swipe(points: List<Float>) {
        if (points.size != 4) return println("  (swipe needs X1 Y1 X2 Y2)")
        val (x1, y1, x2, y2) = points
        val (window, at) = windows(currentActivity()).map { it to IntArray(2).also(it::getLocationOnScreen) }
            .lastOrNull { (window, at) -> x1 >= at[0] && y1 >= at[1] && x1 < at[0] + window.width && y1 < at[1] + window.height }
            ?: return println("  (nothing at $x1 $y1)")
        val downTime = SystemClock.uptimeMillis()
        val moves = 12
        (0..moves + 1).forEach { step ->
            val fraction = step.coerceAtMost(moves).toFloat() / moves
            val action = when (step) { 0 -> MotionEvent.ACTION_DOWN; moves + 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val x = x1 + (x2 - x1) * fraction - at[0]
            val y = y1 + (y2 - y1) * fraction - at[1]
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
            window.dispatchTouchEvent(event)
            event.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }

    private fun SemanticsNode.textContains(text: String, described: Boolean = true): Boolean =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text.contains(text) } == true ||
            config.getOrNull(SemanticsProperties.EditableText)?.text?.contains(text) == true ||
            described && config.getOrNull(SemanticsProperties.ContentDescription)?.any { it.contains(text) } == true

    /** What the system picker hands out: a picked file's content, name and size, read only. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
            val file = File(uri.path.orEmpty())
            return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
        }
        override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.lastPathSegment)
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path.orEmpty()), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

        companion object {
            const val AUTHORITY = "stubs.start.picked"
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServices() {
            Host.start()
            println("backend: ${Host.backend.baseUrl()}  mail: ${Host.mail.host()} imap ${Host.mail.imapPort()} smtp ${Host.mail.smtpPort()}")
        }
    }
}
