/*
 * Robolectric tests that start GatewayService, send real HTTP requests to its NanoHTTPD server
 * over loopback port 8080, and then check the shadowed SmsManager and the shared "gateway"
 * preferences. start() records the controller, so the @After hook can destroy the service and free
 * the port before the next test; a test that destroys the service itself clears that field to
 * avoid a second destroy.
 */
package uz.chatgrap.smsgateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.telephony.SmsManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class GatewayServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("gateway", Context.MODE_PRIVATE)
    /**
     * Built the same way as smsManager() in the service on S and above, so this shadow records the
     * messages the service sends.
     */
    private val sms = shadowOf(
        app.getSystemService(SmsManager::class.java).createForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())
    )
    private var service: ServiceController<GatewayService>? = null

    /** Starts the service as the system does after startForegroundService. */
    private fun start(): ServiceController<GatewayService> =
        Robolectric.buildService(GatewayService::class.java).create().startCommand(0, 1).also { service = it }

    @After
    fun stop() {
        service?.destroy()
    }

    private fun post(path: String, body: String): Pair<Int, String> {
        val c = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        // HttpURLConnection throws when inputStream is read for a 4xx or 5xx response, so error
        // bodies are read from errorStream.
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return c.responseCode to stream.bufferedReader().readText()
    }

    @Test
    fun startGoesForegroundAndPublishesLinkAndGreenStatus() {
        var updates = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { updates++ }
        }, IntentFilter("uz.chatgrap.smsgateway.UPDATE"))
        val s = start().get()
        // Local broadcasts are delivered through the main looper, so it must be idled before the
        // receiver count is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertNotNull(shadowOf(s).lastForegroundNotification)
        assertEquals(R.drawable.ic_signal, shadowOf(s).lastForegroundNotification.smallIcon.resId)
        assertTrue(prefs.getString("public_url", "")!!.matches(Regex("http://\\d+\\.\\d+\\.\\d+\\.\\d+:8080")))
        assertTrue(prefs.getString("status", "")!!.contains("tayyor"))
        assertTrue(updates > 0)
    }

    @Test
    fun postSendHandsTheTextToSmsManager() {
        start()
        // %2B decodes to "+" and "+" decodes to a space, as the two asserts below confirm.
        val (code, body) = post("/send", "phone=%2B998901234567&text=Salom+dunyo")
        assertEquals(body, 200, code)
        assertTrue(body, body.contains("\"ok\":true"))
        assertEquals("+998901234567", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals("Salom dunyo", sms.lastSentTextMessageParams.text)

        // 400 characters exceed one SMS, so this goes down the multipart path.
        val long = "x".repeat(400)
        // The fields are sent in the query string with an empty body, which shows that query
        // parameters are accepted too.
        assertEquals(200, post("/send?phone=777&text=$long", "").first)
        assertEquals(long, sms.lastSentMultipartTextMessageParams.parts.joinToString(""))
    }

    @Test
    fun badRequestsSendNothing() {
        start()
        // Text is missing here, the phone is empty on the next line, and the third request has the
        // wrong path, which gives 404.
        assertEquals(400, post("/send", "phone=777").first)
        assertEquals(400, post("/send", "phone=&text=Salom").first)
        assertEquals(404, post("/other", "phone=777&text=Salom").first)
        assertNull(sms.lastSentTextMessageParams)
    }

    @Test
    fun takenPortGivesErrorStatusAndNoLink() {
        // Holding the port makes the server's start() throw IOException while the socket stays
        // open.
        ServerSocket(8080).use {
            start()
            assertTrue(prefs.getString("status", "")!!.contains("Xatolik"))
            // Storing a null string removes the key, so the default null comes back.
            assertNull(prefs.getString("public_url", null))
        }
    }

    @Test
    fun secondStartKeepsTheServerAndDestroyFreesThePort() {
        // A second start command must not bind again; if it did, binding would fail and the status
        // would turn into an error.
        start().startCommand(0, 2)
        assertTrue(prefs.getString("status", "")!!.contains("tayyor"))
        service!!.destroy()
        // Cleared so the @After hook does not destroy the service a second time.
        service = null
        // Binding succeeds only if destroy stopped the server; otherwise this throws and the test
        // fails.
        ServerSocket(8080).close()
    }
}
