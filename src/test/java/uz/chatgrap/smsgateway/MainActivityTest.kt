/*
 * Robolectric tests of MainActivity, checked through its views, the shared "gateway" preferences
 * and the shadow application's queues of started activities and services. relaunch() stores the
 * perm_flow_done flag first, so the activity skips the first-run permission and battery screens,
 * while launch() without the flag runs that flow. Frames, broadcasts and delayed posts run only as
 * idle() moves the main looper clock, so each assertion follows the idle step that should have
 * done the matching work.
 */
package uz.chatgrap.smsgateway

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("gateway", Context.MODE_PRIVATE)

    /**
     * Moves the main looper clock forward by ms and runs every task that falls due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** A later launch: the permission flow ran before. */
    private fun relaunch(): MainActivity {
        // commit() writes at once, so the activity sees the flag when it is created.
        prefs.edit().putBoolean("perm_flow_done", true).commit()
        return launch()
    }

    /**
     * Reports which drawable resource the view's background was made from, which is how the dot
     * colour is checked.
     */
    private fun resId(v: View) = shadowOf(v.background).createdFromResId

    private fun imageId(b: ImageButton) = shadowOf(b.drawable).createdFromResId

    /**
     * Takes the next queued start request off the queue, so each call sees a start only once; null
     * when none is queued.
     */
    private fun startedService(): String? = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun launchReleasesSplashPlaysIntroAndShowsStoredStatus() {
        // Stored before launch, so the status text must come from the preferences without any
        // broadcast.
        prefs.edit().putString("status", "Online — tayyor").commit()
        // Frames run only as the clock is idled forward, so the splash's delay can be watched.
        ShadowChoreographer.setPaused(true)
        val a = relaunch()
        val content = a.findViewById<View>(android.R.id.content)
        // The window attaches on the first frame; the splash is kept for 380 ms after that.
        repeat(4) { idle(100) }
        // dispatchOnPreDraw returns true while a listener cancels the draw, which is how the
        // splash stays up; after 400 ms it is still held.
        assertTrue("splash kept before the delay", content.viewTreeObserver.dispatchOnPreDraw())
        idle(100)
        // By 500 ms the draw is no longer cancelled.
        assertFalse("splash released", content.viewTreeObserver.dispatchOnPreDraw())
        // Right after the splash is released the intro starts from transparent views.
        assertEquals("intro hides the views first", 0f, a.findViewById<View>(R.id.footer).alpha)
        // 1.2 s more lets the intro finish, so all nine views end at full alpha and the ring at
        // scale 1.
        repeat(12) { idle(100) }
        for (id in listOf(R.id.headerRow, R.id.heroTitle, R.id.heroSub, R.id.statusChip, R.id.btnRing,
            R.id.urlHeader, R.id.urlCard, R.id.urlHint, R.id.footer)) {
            assertEquals(1f, a.findViewById<View>(id).alpha)
        }
        assertEquals(1f, a.findViewById<View>(R.id.btnRing).scaleX)
        assertEquals("Online — tayyor", a.findViewById<TextView>(R.id.tvStatus).text.toString())
    }

    @Test
    fun firstRunAsksPermissionsOnceThenStartsService() {
        val a = launch()
        // Requesting permissions also queues the system's screen as a started activity; clearing
        // it leaves only the battery screen for the check below.
        shadowOf(app).clearNextStartedActivities() // the system's permission screen
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS),
            request.requestedPermissions.toList()
        )
        // The service is not started until the permission answer arrives.
        assertNull(startedService())
        // One denial for each of the three requested permissions.
        val denied = IntArray(3) { PackageManager.PERMISSION_DENIED }
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("SMS ruxsati zarur",
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // Even after a denial the flow counts as done, the battery screen is requested and the
        // service still starts.
        assertTrue(prefs.getBoolean("perm_flow_done", false))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            shadowOf(app).nextStartedActivity.action)
        assertEquals(GatewayService::class.java.name, startedService())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work that the button click posted, so the settings activity is queued.
        idle(0)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        // With the flag stored, a second launch requests no permissions and no battery screen but
        // still starts the service.
        val second = launch()
        assertNull(shadowOf(second).lastRequestedPermission)
        assertNull("battery screen asked once", shadowOf(app).nextStartedActivity)
        assertEquals(GatewayService::class.java.name, startedService())
    }

    @Test
    fun updateBroadcastRefreshesLinkStatusDotAndToggle() {
        val a = relaunch()
        val dot = a.findViewById<View>(R.id.statusDot)
        val copy = a.findViewById<ImageButton>(R.id.btnCopy)
        val toggle = a.findViewById<ImageButton>(R.id.btnRestart)
        // Before any broadcast arrives, the link shows a placeholder, copy is disabled, the dot is
        // amber and the toggle offers stop.
        assertEquals("Havola yaratilmoqda…", a.findViewById<TextView>(R.id.tvUrl).text.toString())
        assertFalse(copy.isEnabled)
        assertEquals(R.drawable.dot_amber, resId(dot))
        assertEquals(R.drawable.ic_stop, imageId(toggle))
        assertEquals(a.getString(R.string.stop_service), toggle.contentDescription)

        // The cases map the status text to the dot: "Online…" gives green, "Xatolik…" gives red
        // and "Ulanmoqda…" gives amber.
        for ((status, drawable) in listOf("Online — shlyuz tayyor" to R.drawable.dot_green,
            "Xatolik: port band" to R.drawable.dot_red, "Ulanmoqda…" to R.drawable.dot_amber)) {
            prefs.edit().putString("status", status).putString("public_url", "http://10.0.0.5:8080").commit()
            LocalBroadcastManager.getInstance(a).sendBroadcast(Intent("uz.chatgrap.smsgateway.UPDATE"))
            // Delivers the broadcast, which makes the activity read the preferences again.
            idle(10)
            assertEquals(status, a.findViewById<TextView>(R.id.tvStatus).text.toString())
            assertEquals(drawable, resId(dot))
        }
        assertEquals("http://10.0.0.5:8080", a.findViewById<TextView>(R.id.tvUrl).text.toString())
        // Copy becomes enabled once a link is shown.
        assertTrue(copy.isEnabled)
    }

    @Test
    fun copyPutsLinkOnClipboardAndShowsCheckForAWhile() {
        // Stored before launch, so copy is enabled and has a link to copy.
        prefs.edit().putString("public_url", "http://10.0.0.5:8080").commit()
        val a = relaunch()
        val copy = a.findViewById<ImageButton>(R.id.btnCopy)
        copy.performClick()
        val clipboard = a.getSystemService(ClipboardManager::class.java)
        assertEquals("http://10.0.0.5:8080", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(R.drawable.ic_check, imageId(copy))
        idle(1000)
        // The check icon remains at 1000 ms and has turned back into the copy icon by 1150 ms.
        assertEquals(R.drawable.ic_check, imageId(copy))
        idle(150)
        assertEquals(R.drawable.ic_copy, imageId(copy))
    }

    @Test
    fun toggleStopsARunningServiceAndStartsAStoppedOne() {
        val a = relaunch()
        assertEquals(GatewayService::class.java.name, startedService())
        val toggle = a.findViewById<ImageButton>(R.id.btnRestart)
        toggle.performClick()
        // The tap sends a stop request, shows "To'xtatilgan", stores svc_running false, turns the
        // dot red and switches the toggle to play.
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("To'xtatilgan", a.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertFalse(prefs.getBoolean("svc_running", true))
        assertEquals(R.drawable.dot_red, resId(a.findViewById(R.id.statusDot)))
        assertEquals(R.drawable.ic_play, imageId(toggle))
        assertEquals(a.getString(R.string.start_service), toggle.contentDescription)

        // A rotation or a reopen creates the activity anew; the user's stop holds.
        val reopened = launch()
        // The stored svc_running false keeps the new activity from starting the service.
        assertNull(startedService())
        reopened.findViewById<ImageButton>(R.id.btnRestart).performClick()
        // A tap on a stopped service starts it and stores svc_running true.
        assertEquals(GatewayService::class.java.name, startedService())
        assertTrue(prefs.getBoolean("svc_running", false))
    }
}
