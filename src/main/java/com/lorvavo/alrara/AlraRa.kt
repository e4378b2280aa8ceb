package com.lorvavo.alrara

import android.app.Application
import android.content.Intent
import app.chat.ColorUtils
import app.chat.ThemeUtils
import app.resources.App
import app.wear.WearAppHolder
import wilma.WilmaClient
import com.lorvavo.alrara.wear.services.AlraRaWearableListenerService
import com.google.android.exoplayer2.upstream.cache.h_2
import com.google.firebase.d_2
import json.JsonMapper
import ft.a_2
import java.security.Security
import java.util.UUID
import jg.c_2
import jg.p_2
import qe.k_2
import yc.b_2
import androidx.appcompat.app.f_2

class AlraRa : Application() {
    companion object {
        /**
         * Assigned only at the end of onCreate; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var cache: h_2
    }

    /**
     * 90 * 1024 * 1024 = 94,371,840 bytes.
     */
    private val cacheSize: Long = 90 * 1024 * 1024 // 90 MB
    private lateinit var cacheEvict: k_2
    private lateinit var exoplayerDatabaseProvider: b_2

    private fun onWearConfigFetched(appConfig: c_2) {
        val mapper = JsonMapper()
        mapper.handle(appConfig)
    }

    override fun onCreate() {
        super.onCreate()

        d_2.r(this)
        ThemeUtils.applyTheme(this)
        f_2.D(true)

        // Initialize WearAppHolder
        WearAppHolder.init(
            p_2.a(this)
        )
        // init must run first, or getInstance has nothing to return.
        WearAppHolder.getInstance().start()
        WearAppHolder.getInstance().messenger.q("wplus_wear_watch_app", 1)
            .f { appConfig -> onWearConfigFetched(appConfig) }

        com.google.firebase.crashlytics.a_2.a().d(true)
        try {
            val prefs = WilmaClient.getInstance(this)
            // Generated once and persisted, so the same identifier is reused on every later
            // launch.
            if (prefs.getPreferences().getString("AlraRaInstance_UUID", null) == null) {
                prefs.getPreferences().edit()
                    .putString("AlraRaInstance_UUID", UUID.randomUUID().toString()).apply()
            }
            com.google.firebase.crashlytics.a_2.a()
                .g(prefs.getPreferences().getString("AlraRaInstance_UUID", "unknown")!!)
        } catch (ignored: Exception) {}

        App.initialize(
            this, "YOUR_APP_ID",
            ColorUtils.resolveAttrColor(this, R.attr.colorPrimary)
        )

        try {
            // Starting a service can throw; the error is printed and startup goes on.
            startService(Intent(this, AlraRaWearableListenerService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
            e.message
        }

        // The size limit reaches the cache only through this evictor.
        cacheEvict = k_2(cacheSize)
        exoplayerDatabaseProvider = b_2(this)
        cache = h_2(cacheDir, cacheEvict, exoplayerDatabaseProvider)

        Security.addProvider(a_2())
    }
}
