/*
 * Runs the app for a set wall-clock time under Robolectric, which acts as the system: every
 * requested permission is granted, the activity's start and stop requests become a real
 * GatewayService lifecycle, and status, link, button and each new SMS are printed when they
 * change. Each loop step handles queued service requests, advances the main looper by 100 ms and
 * then sleeps 100 ms of real time, so HTTP clients can reach port 8080 between steps. At the end
 * the window is drawn to target/screen.png and the service and activity are torn down.
 */
package uz.chatgrap.smsgateway

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command, not a test: runs the app under Robolectric, which plays the phone's part.
 * `mvn -q test -Dtest=StartApp [-Drun.seconds=60]`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val phone = shadowOf(app)
        val looper = shadowOf(Looper.getMainLooper())
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        // The user taps "Allow" for each permission that the app asks for.
        shadowOf(activity).lastRequestedPermission?.let { request ->
            phone.grantPermissions(*request.requestedPermissions)
            // Each requested permission gets a grant result, so the activity follows its success
            // path.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        // Built the same way as the service's smsManager() on S and above, so it records the
        // messages that server requests send.
        val sms = shadowOf(
            app.getSystemService(SmsManager::class.java).createForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())
        )
        var service: ServiceController<GatewayService>? = null
        // Counts up with each start request, as the system numbers start IDs.
        var startId = 0
        var shown = ""
        // Compared by identity below, so each new send is printed once even if it repeats the same
        // text.
        var lastText: Any? = null
        var lastMultipart: Any? = null
        // run.seconds sets the time in seconds; the default is 60, which gives 60000 ms.
        val end = System.currentTimeMillis() + (System.getProperty("run.seconds") ?: "60").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            // An existing controller is reused, so a repeated start reaches the same service and
            // its check keeps the server from being bound twice.
            phone.nextStartedService?.let { intent ->
                service = (service ?: Robolectric.buildService(GatewayService::class.java, intent).create())
                    .startCommand(0, ++startId)
            }
            // A stop request destroys the service and forgets it, so the next start creates a
            // fresh one.
            phone.nextStoppedService?.let {
                service?.destroy()
                service = null
            }
            // Virtual time for broadcasts, animations and delayed UI work; it does not pass on its
            // own.
            looper.idleFor(Duration.ofMillis(100))
            val now = "status: ${activity.findViewById<TextView>(R.id.tvStatus).text} | " +
                "link: ${activity.findViewById<TextView>(R.id.tvUrl).text} | " +
                "button: ${activity.findViewById<View>(R.id.btnRestart).contentDescription}"
            // Printed only on change, so the output stays a log of transitions.
            if (now != shown) {
                println(now)
                shown = now
            }
            val text = sms.lastSentTextMessageParams
            if (text != null && text !== lastText) {
                println("SMS to ${text.destinationAddress}: ${text.text}")
                lastText = text
            }
            val multipart = sms.lastSentMultipartTextMessageParams
            if (multipart != null && multipart !== lastMultipart) {
                println("SMS to ${multipart.destinationAddress}: ${multipart.parts.joinToString("")}")
                lastMultipart = multipart
            }
            // Real time in which the server threads can handle requests that arrive from outside.
            Thread.sleep(100)
        }
        val root = activity.window.decorView
        // Sized from the decor view: 360 by 640 dp at xhdpi (2x) gives 720 by 1280 pixels, and
        // native graphics mode draws real pixels into it.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
        service?.destroy()
        // Runs the activity's remaining lifecycle, after the service has been destroyed.
        screen.pause().stop().destroy()
    }
}
