package uk.co.galravik.drawings

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The app's start on this machine: runs MainActivity in Robolectric (native graphics, a phone-sized
 * screen), lets it run, prints the texts on screen and saves a PNG of the window to target/app-start.png.
 * Run: mvn -o test -Dtest=AppStart -Dsteps="…" (see README). Each step, separated by ";", acts as a user:
 * "Label=value" types into the field so labelled, "wait:S" lets the app run S seconds, "tap:x,y" and
 * "drag:x1,y1,x2,y2" touch the screen (pixels), "pick:/a.pdf,/b.png" answers the open system picker,
 * "png:name" saves the window now, "restart" closes the app and starts it again (same phone storage),
 * "allow" answers Allow to what the app asked of the system, "notification" prints and taps the newest
 * posted notification, and any other step clicks the control showing that text.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    private lateinit var app: ActivityController<MainActivity>
    private val activity get() = app.get()

    @Test
    fun start() {
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        run(2)
        System.getProperty("steps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            println("> $step")
            when {
                step.startsWith("wait:") -> run(step.removePrefix("wait:").toInt())
                step == "restart" -> {
                    // A new task: the view model goes with the old activity's store.
                    app.pause().stop().destroy()
                    app = Robolectric.buildActivity(MainActivity::class.java).setup()
                }
                step == "allow" -> allow()
                step == "notification" -> tapNotification()
                step.startsWith("png:") -> savePng(step.removePrefix("png:"))
                step.startsWith("tap:") -> touch(step.removePrefix("tap:"))
                step.startsWith("drag:") -> touch(step.removePrefix("drag:"))
                step.startsWith("pick:") -> pick(step.removePrefix("pick:").split(",").map { pickable(File(it)) })
                step.contains("=") -> type(activity, step.substringBefore("="), step.substringAfter("="))
                else -> click(activity, step)
            }
            run(1)
        }
        println("Screen texts:")
        nodes(activity).forEach { n -> texts(n).takeIf { it.isNotEmpty() }?.let { println("  " + it.joinToString(" | ")) } }
        savePng("app-start")
    }

    private fun run(seconds: Int) = repeat(seconds * 10) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun touch(coords: String) {
        val p = coords.split(",").map { it.trim().toFloat() }
        val view = activity.window.decorView
        val t = SystemClock.uptimeMillis()
        val moves = if (p.size == 4) 10 else 0
        fun send(action: Int, i: Int) = view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action,
            p[0] + (p.getOrElse(2) { p[0] } - p[0]) * i / maxOf(moves, 1), p[1] + (p.getOrElse(3) { p[1] } - p[1]) * i / maxOf(moves, 1), 0))
        send(MotionEvent.ACTION_DOWN, 0)
        for (i in 1..moves) { send(MotionEvent.ACTION_MOVE, i); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        send(MotionEvent.ACTION_UP, moves)
    }

    // A picker hands out content uris with a display name: the file is offered through the app's provider.
    private fun pickable(file: File): Uri {
        val copy = File(activity.cacheDir, "exports/${file.name}").apply { parentFile!!.mkdirs() }
        file.copyTo(copy, overwrite = true)
        return FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", copy)
    }

    private fun pick(uris: List<Uri>) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("No picker is open")
        val data = Intent().setData(uris.first())
        data.clipData = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    // The system's dialogs: the runtime permissions the activity asked for, and installs from this
    // source once the app has opened that settings screen.
    private fun allow() {
        val system = shadowOf(activity.application)
        shadowOf(activity).lastRequestedPermission?.let { system.grantPermissions(*it.requestedPermissions) }
        if (system.peekNextStartedActivity()?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
            system.nextStartedActivity
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        }
    }

    // The shade sends a tapped notification's content intent; the running singleTop activity gets it.
    private fun tapNotification() {
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).activeNotifications
            .maxByOrNull { it.postTime }?.notification ?: error("No notification is posted")
        println("  " + posted.extras.getCharSequence(Notification.EXTRA_TITLE))
        println("  " + posted.extras.getCharSequence(Notification.EXTRA_TEXT))
        app.newIntent(shadowOf(posted.contentIntent).savedIntent)
    }

    private fun savePng(name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/$name.png")
    }
}
