/*
 * Runs an HTTP server on port 8080 inside a foreground service and turns each POST /send request
 * with phone and text fields into an SMS on the default SMS subscription. Each start command posts
 * the ongoing notification and starts the NanoHTTPD server only when none is running; destroying
 * the service stops it. Progress and the reachable address are written to the shared "gateway"
 * preferences before a local UPDATE broadcast goes out, so a listener reads the new values when
 * the broadcast arrives.
 */
package uz.chatgrap.smsgateway

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import android.telephony.SmsManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface

/** Foreground xizmat: 8080-portda HTTP shlyuz, POST /send bilan SMS yuboradi. */
class GatewayService : Service() {

    /**
     * Set in onCreate, which runs before any onStartCommand, so publish can always use it.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Non-null only after start() succeeded; a failed start leaves it null so a later start
     * command tries again.
     */
    private var server: Gateway? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences("gateway", MODE_PRIVATE)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Posted on every start command, before the server starts, so the service is in the
        // foreground even when binding the port fails.
        startForeground(NOTIFICATION_ID, buildNotification())
        // Qayta ishga tushirishda mavjud server saqlanadi.
        if (server == null) startServer()
        // Asks the system to recreate the service after it is killed, which brings the server back
        // through onStartCommand.
        return START_STICKY
    }

    override fun onDestroy() {
        // Stopping closes the listening socket, so port 8080 is free for the next start.
        server?.stop()
        server = null
        super.onDestroy()
    }

    private fun startServer() {
        // The null link removes any stored address while the server is not yet listening.
        publish("Ulanmoqda…", null)
        val gateway = Gateway()
        try {
            gateway.start()
        } catch (e: IOException) {
            publish("Xatolik: ${e.message}", null)
            // Returns with server still null, so the next start command retries.
            return
        }
        server = gateway
        publish("Online — shlyuz tayyor", "http://${localAddress()}:$PORT")
    }

    /** Holatni activity bilan umumiy prefs'ga yozadi va UPDATE xabarini yuboradi. */
    private fun publish(status: String, url: String?) {
        // apply() updates the in-memory preferences at once, so a receiver of the broadcast below
        // already sees the new status and link.
        prefs.edit().putString("status", status).putString("public_url", url).apply()
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(ACTION_UPDATE))
    }

    private fun buildNotification(): Notification {
        // Creating a channel that already exists does not add a second one, so this can run on
        // every start.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "SMS shlyuz", NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_signal)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Shlyuz $PORT-portda ishlamoqda")
            .setOngoing(true)
            .build()
    }

    /** Telefonning tarmoqdagi IPv4 manzili, bo'lmasa loopback. */
    private fun localAddress(): String =
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }
            ?.hostAddress ?: "127.0.0.1"

    /** Standart SMS SIM-kartasiga bog'langan SmsManager. */
    private fun smsManager(): SmsManager {
        // On S and above the manager comes from the system service and is bound to this
        // subscription; older levels use the static factory.
        val subId = SmsManager.getDefaultSmsSubscriptionId()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(SmsManager::class.java).createForSubscriptionId(subId)
        } else {
            @Suppress("DEPRECATION") SmsManager.getSmsManagerForSubscriptionId(subId)
        }
    }

    /**
     * Inner class, so serve() can reach the service's smsManager().
     */
    private inner class Gateway : NanoHTTPD(PORT) {
        override fun serve(session: IHTTPSession): Response {
            // Any other method or path gets 404 before the body is read.
            if (session.method != Method.POST || session.uri != "/send") {
                return json(Response.Status.NOT_FOUND, JSONObject().put("error", "Topilmadi"))
            }
            // For a form-encoded body this adds its fields to parameters, next to those from the
            // query string, so both kinds of request work.
            session.parseBody(HashMap())
            val phone = session.parameters["phone"]?.firstOrNull()
            val text = session.parameters["text"]?.firstOrNull()
            // An absent field and an empty field are rejected alike, and nothing is sent.
            if (phone.isNullOrEmpty() || text.isNullOrEmpty()) {
                return json(
                    Response.Status.BAD_REQUEST,
                    JSONObject().put("error", "phone va text maydonlari kerak")
                )
            }
            return try {
                val sms = smsManager()
                // A text longer than one SMS is split; for example, 400 GSM characters become 3
                // parts of 153, 153 and 94.
                val parts = sms.divideMessage(text)
                if (parts.size > 1) sms.sendMultipartTextMessage(phone, null, parts, null, null)
                else sms.sendTextMessage(phone, null, text, null, null)
                json(Response.Status.OK, JSONObject().put("ok", true).put("parts", parts.size))
            } catch (e: Exception) {
                // A null exception message is sent as the text "null".
                json(Response.Status.INTERNAL_ERROR, JSONObject().put("error", e.message.toString()))
            }
        }

        private fun json(status: Response.Status, body: JSONObject): Response =
            newFixedLengthResponse(status, "application/json", body.toString())
    }

    /**
     * PORT and ACTION_UPDATE must match what clients and receivers use; the tests depend on 8080
     * and the UPDATE action string.
     */
    companion object {
        private const val PORT = 8080
        private const val ACTION_UPDATE = "uz.chatgrap.smsgateway.UPDATE"
        private const val CHANNEL_ID = "gateway"
        private const val NOTIFICATION_ID = 1
    }
}
