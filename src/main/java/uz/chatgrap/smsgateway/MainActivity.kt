/*
 * This activity shows the gateway's public URL and status from the "gateway" SharedPreferences. It
 * lets the user copy the URL and start or stop GatewayService. refresh() is the one place that
 * turns the stored keys public_url, status and svc_running into the button, text and dot state. It
 * runs on resume, after every start or stop, and whenever the local
 * "uz.chatgrap.smsgateway.UPDATE" broadcast arrives while the screen is resumed. On first launch a
 * chain runs in order: requestPermissionsOnce, onRequestPermissionsResult, finishPermissionFlow,
 * then the battery-optimization request and ensureServiceStarted. Once the perm_flow_done flag is
 * stored, later launches skip that chain. The splash exit, staggered intro, dot pulse and glow
 * animations only affect looks.
 */
package uz.chatgrap.smsgateway

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class MainActivity : AppCompatActivity() {

    /**
     * Holds every key this screen reads or writes: public_url, status, svc_running, perm_flow_done
     * and batt_opt_asked.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var tvUrl: TextView
    private lateinit var tvStatus: TextView
    private lateinit var statusDot: View
    private lateinit var btnCopy: ImageButton
    private lateinit var btnToggle: ImageButton
    private lateinit var glow: View

    /**
     * Guards playIntroAnimation so it runs at most once per activity instance; a second run would
     * reset the views to alpha 0 and replay the entrance.
     */
    private var introPlayed = false
    /**
     * Kept so the endlessly repeating animator can be cancelled before a restart and in onDestroy.
     */
    private var glowPulse: ValueAnimator? = null

    /**
     * Ignores the intent's contents and just re-reads the preferences, so any broadcast with the
     * filtered action triggers a full redraw.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refresh()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Kengaytirilgan splash (androidx.core.splashscreen). Sistema avtomatik
        // ochadi; biz kontent yuklanganidan keyin yopamiz va chiqarish
        // animatsiyasini belgilaymiz.
        val splash = installSplashScreen()
        // Captured by the keep-on-screen lambda; the splash stays up while this is true, and the
        // delayed task below sets it to false after 380 ms.
        var keepSplash = true
        splash.setKeepOnScreenCondition { keepSplash }
        // Fades the splash out while scaling it up by 18% over 320 ms; provider.remove() in the
        // end action takes the splash view off the screen.
        splash.setOnExitAnimationListener { provider ->
            provider.view.animate()
                .alpha(0f)
                .scaleX(1.18f)
                .scaleY(1.18f)
                .setDuration(320)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction { provider.remove() }
                .start()
        }

        // installSplashScreen must be called before super.onCreate, which is why the splash setup
        // comes first.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = getSharedPreferences("gateway", MODE_PRIVATE)

        tvUrl = findViewById(R.id.tvUrl)
        tvStatus = findViewById(R.id.tvStatus)
        statusDot = findViewById(R.id.statusDot)
        btnCopy = findViewById(R.id.btnCopy)
        // The view with id btnRestart is used as a start/stop toggle whose icon and background
        // refresh() swaps.
        btnToggle = findViewById(R.id.btnRestart)
        glow = findViewById(R.id.glow)

        btnCopy.setOnClickListener { copyUrl() }
        btnToggle.setOnClickListener { toggleService() }

        // Splash keng animatsiya tugagach endi yopiladi va intro animatsiyasi
        // boshlanadi (kontent yuklangan holatda).
        window.decorView.postDelayed({
            keepSplash = false
            // Posted rather than run inline, so the intro starts on a later pass after the splash
            // has been released.
            window.decorView.post { playIntroAnimation() }
        }, 380L)

        // Ruxsatlar oqimi avvalgi sessiyada tugagan bo'lsa — uni o'tkazib yubor.
        val flowDone = prefs.getBoolean("perm_flow_done", false)
        // Once perm_flow_done is stored, later launches never ask for permissions again and go
        // straight to starting the service, even if SEND_SMS was denied, unless the user stopped
        // it.
        if (!flowDone) requestPermissionsOnce()
        else if (prefs.getBoolean("svc_running", true)) ensureServiceStarted()

        // Both pulses start on every launch, whichever permission path was taken above.
        startStatusDotPulse()
        startGlowPulse()
    }

    private fun playIntroAnimation() {
        if (introPlayed) return
        introPlayed = true

        // Stagger entrance: har bir element janoblik bilan siljib keladi.
        val targets = listOf(
            R.id.headerRow to 0L,
            R.id.heroTitle to 90L,
            R.id.heroSub to 150L,
            R.id.statusChip to 220L,
            R.id.btnRing to 300L,
            R.id.urlHeader to 420L,
            R.id.urlCard to 480L,
            R.id.urlHint to 540L,
            R.id.footer to 620L
        )
        // Each view starts invisible and 50 px lower, then animates in for 520 ms after its delay;
        // the footer, delayed 620 ms, settles at 620 + 520 = 1140 ms.
        for ((id, delay) in targets) {
            val v = findViewById<View>(id)
            v.alpha = 0f
            v.translationY = 50f
            v.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(520)
                .setStartDelay(delay)
                .setInterpolator(DecelerateInterpolator(1.6f))
                .start()
        }

        // Tugma doirasi — kattalashib/bo'rtib chiqadi (overshoot)
        val ring = findViewById<View>(R.id.btnRing)
        // btnRing is also in the list above, so it fades and slides as well as scaling from 0 to 1
        // with overshoot, using the same 300 ms delay.
        ring.scaleX = 0f
        ring.scaleY = 0f
        ring.animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(620)
            .setStartDelay(300)
            .setInterpolator(OvershootInterpolator(1.6f))
            .start()
    }

    private fun startStatusDotPulse() {
        // Status nuqtasi uchun engil pulsatsiya (R.anim.pulse).
        try {
            // Any failure to load or start the pulse is swallowed, leaving the dot static.
            val pulse = AnimationUtils.loadAnimation(this, R.anim.pulse)
            statusDot.startAnimation(pulse)
        } catch (_: Exception) {
        }
    }

    private fun startGlowPulse() {
        // Orqa-fondagi yumshoq yog'du — shaffofligi silliq o'zgarib turadi
        glowPulse?.cancel()
        // Glow alpha goes from 0.35 to 0.7 in 2200 ms and back again, so one full cycle takes 4400
        // ms and repeats until cancelled.
        glowPulse = ValueAnimator.ofFloat(0.35f, 0.7f).apply {
            duration = 2200
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener { glow.alpha = it.animatedValue as Float }
            start()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registering here and refreshing at once means changes made while the screen was paused
        // still appear on return.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(updateReceiver, IntentFilter("uz.chatgrap.smsgateway.UPDATE"))
        refresh()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so updates are only handled while the activity
        // is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)
    }

    override fun onDestroy() {
        // Without this cancel, the INFINITE animator would keep running and updating the glow view
        // after the activity is gone.
        glowPulse?.cancel()
        super.onDestroy()
    }

    private fun refresh() {
        val url = prefs.getString("public_url", null)
        // The elvis fallback covers getString's nullable return type, so status is never null
        // below.
        val status = prefs.getString("status", "Ulanmoqda…") ?: "Ulanmoqda…"
        // A missing key reads as false here and in toggleService, but onCreate reads a missing key
        // as true and starts the service.
        val running = prefs.getBoolean("svc_running", false)

        tvUrl.text = url ?: "Havola yaratilmoqda…"
        tvStatus.text = status
        // Copy stays disabled at half opacity until public_url is stored; copyUrl also returns
        // early on null.
        btnCopy.isEnabled = url != null
        btnCopy.alpha = if (url != null) 1f else 0.5f

        // Tugma ko'rinishini xizmat holatiga moslashtiramiz
        if (running) {
            btnToggle.setImageResource(R.drawable.ic_stop)
            btnToggle.background = ContextCompat.getDrawable(this, R.drawable.btn_circle_red)
            btnToggle.contentDescription = getString(R.string.stop_service)
        } else {
            btnToggle.setImageResource(R.drawable.ic_play)
            btnToggle.background = ContextCompat.getDrawable(this, R.drawable.btn_circle_yellow)
            btnToggle.contentDescription = getString(R.string.start_service)
        }

        // Status nuqtasi rangini yangilaymiz
        val dotRes = when {
            // Order matters: stopped always gives red, then "Online"/"tayyor" give green, then
            // error words give red, case-insensitively. For example, a running service with status
            // "Ulanmoqda…" gets amber.
            !running -> R.drawable.dot_red
            status.contains("Online", true) || status.contains("tayyor", true) ->
                R.drawable.dot_green
            status.contains("To'xta", true) || status.contains("xatolik", true) ->
                R.drawable.dot_red
            else -> R.drawable.dot_amber
        }
        statusDot.setBackgroundResource(dotRes)
    }

    private fun copyUrl() {
        // Reads the preference rather than tvUrl, so the placeholder text can never be copied.
        val url = prefs.getString("public_url", null) ?: return
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("SMS Gateway URL", url))

        // Bounce + ikonkani "check" ga o'zgartirish
        val sx = ObjectAnimator.ofFloat(btnCopy, "scaleX", 1f, 0.8f, 1.1f, 1f).apply { duration = 320 }
        val sy = ObjectAnimator.ofFloat(btnCopy, "scaleY", 1f, 0.8f, 1.1f, 1f).apply { duration = 320 }
        AnimatorSet().apply {
            playTogether(sx, sy)
            interpolator = OvershootInterpolator()
            start()
        }
        // The check icon reverts to the copy icon 1100 ms later.
        btnCopy.setImageResource(R.drawable.ic_check)
        btnCopy.postDelayed({
            btnCopy.setImageResource(R.drawable.ic_copy)
        }, 1100)

        Toast.makeText(this, "✓  Havola nusxalandi", Toast.LENGTH_SHORT).show()
    }

    private fun toggleService() {
        val sx = ObjectAnimator.ofFloat(btnToggle, "scaleX", 1f, 0.85f, 1f).apply { duration = 240 }
        val sy = ObjectAnimator.ofFloat(btnToggle, "scaleY", 1f, 0.85f, 1f).apply { duration = 240 }
        AnimatorSet().apply {
            playTogether(sx, sy)
            interpolator = OvershootInterpolator()
            start()
        }

        // Running state comes from the stored flag, not from querying the service.
        val running = prefs.getBoolean("svc_running", false)
        if (running) {
            // After stopping, it writes svc_running false and the stop status, so refresh() shows
            // the play icon and a red dot.
            stopService(Intent(this, GatewayService::class.java))
            prefs.edit()
                .putBoolean("svc_running", false)
                .putString("status", "To'xtatilgan")
                .apply()
            refresh()
        } else {
            ensureServiceStarted()
        }
    }

    // ─── Ruxsatlar zanjiri ───

    /** SMS, telefon holati va notifikatsiya ruxsatlarini so'raymiz. Faqat birinchi ishga tushirishda. */
    private fun requestPermissionsOnce() {
        // Only permissions not yet granted are requested; POST_NOTIFICATIONS is added only on API
        // 33 and above.
        val needed = mutableListOf<String>()
        if (notGranted(Manifest.permission.SEND_SMS)) needed += Manifest.permission.SEND_SMS
        if (notGranted(Manifest.permission.READ_PHONE_STATE))
            needed += Manifest.permission.READ_PHONE_STATE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            notGranted(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            needed += Manifest.permission.POST_NOTIFICATIONS
        }
        // If everything is already granted, the chain skips the system dialog and goes straight to
        // finishing the flow and starting the service.
        if (needed.isEmpty()) {
            finishPermissionFlow()
            return
        }
        ActivityCompat.requestPermissions(this, needed.toTypedArray(), REQ_PERMS)
    }

    private fun notGranted(perm: String) =
        ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for any other request code are ignored.
        if (requestCode != REQ_PERMS) return

        // SEND_SMS rad etilsa — foydalanuvchiga sozlamaga kirish yo'lini ko'rsatamiz
        if (notGranted(Manifest.permission.SEND_SMS)) {
            // SEND_SMS is checked after the user answers; if it is still denied, the dialog offers
            // the app settings screen.
            AlertDialog.Builder(this)
                .setTitle("SMS ruxsati zarur")
                .setMessage(
                    "Ilova SMS yuborolmaydi. Sozlamalardan ruxsat bering."
                )
                .setPositiveButton("Sozlamalar") { _, _ -> openAppSettings() }
                .setNegativeButton("Yopish", null)
                .show()
        }
        // Runs whether or not SEND_SMS was granted, so the flag is set and the service is started
        // either way.
        finishPermissionFlow()
    }

    private fun finishPermissionFlow() {
        // Written first, so every later onCreate takes the skip path even if a step below fails.
        prefs.edit().putBoolean("perm_flow_done", true).apply()
        // Batareya optimizatsiyasi ruxsatini (bir martalik, agar poylab turmasa)
        requestBatteryOptimizationOnce()
        ensureServiceStarted()
    }

    private fun ensureServiceStarted() {
        // startForegroundService needs API 26+, and the started service is expected to call
        // startForeground promptly.
        startForegroundService(Intent(this, GatewayService::class.java))
        // Marks the service running before refresh(), so the button switches to the stop icon at
        // once.
        prefs.edit().putBoolean("svc_running", true).apply()
        refresh()
    }

    /**
     * Batareya optimizatsiyasidan olib tashlash ruxsatini so'raymiz.
     * Faqat bir marta — avval so'ralgan bo'lsa, qaytamiz.
     */
    private fun requestBatteryOptimizationOnce() {
        // batt_opt_asked is set if optimizations are already ignored or the request screen opened.
        // If startActivity throws, the flag stays unset, but this chain normally runs only once.
        if (prefs.getBoolean("batt_opt_asked", false)) return
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            prefs.edit().putBoolean("batt_opt_asked", true).apply()
            return
        }
        try {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            })
            prefs.edit().putBoolean("batt_opt_asked", true).apply()
        } catch (_: Exception) {
        }
    }

    private fun openAppSettings() {
        try {
            // Opens this app's details screen; a missing settings activity is silently ignored.
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
            })
        } catch (_: Exception) {
        }
    }

    companion object {
        /**
         * Request code sent by requestPermissionsOnce and matched in onRequestPermissionsResult.
         */
        private const val REQ_PERMS = 1001
    }
}
