/*
 * Runs process-wide startup in order: Firebase, theme, wearable capability query, Crashlytics user
 * id, Customerly, the wear listener service, the media cache and the BouncyCastle provider.
 * Application.onCreate runs before any activity or service object is created, so these are ready
 * for them.
 */
package com.lorvavo.alrara

import android.app.Application
import android.content.Intent
import app.chat.ColorUtils
import app.chat.ThemeUtils
import io.customerly.Customerly
import app.wear.WearAppHolder
import app.wilma.WilmaClient2 as WilmaClient
import com.lorvavo.alrara.wear.services.AlraRaWearableListenerService
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.firebase.FirebaseApp
import com.google.gson.Gson
import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.security.Security
import java.util.UUID
import java.io.File
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.Wearable
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import androidx.appcompat.app.AppCompatDelegate

class AlraRa : Application() {
    companion object {
        /**
         * Shared ExoPlayer cache; reading it before onCreate assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var cache: SimpleCache
    }

    /**
     * 90 * 1024 * 1024 = 94,371,840 bytes, computed in Int and then widened to Long.
     */
    private val cacheSize: Long = 90 * 1024 * 1024 // 90 MB
    private lateinit var cacheEvict: LeastRecentlyUsedCacheEvictor
    private lateinit var exoplayerDatabaseProvider: StandaloneDatabaseProvider

    private fun onWearConfigFetched(appConfig: CapabilityInfo) {
        val mapper = Gson()
        mapper.toJson(appConfig)
    }

    override fun onCreate() {
        super.onCreate()

        FirebaseApp.initializeApp(this)
        ThemeUtils.applyTheme(this)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Initialize WearAppHolder
        WearAppHolder.init(
            Wearable.getCapabilityClient(this)
        )
        WearAppHolder.getInstance().start()
        WearAppHolder.getInstance().messenger.getCapability("wplus_wear_watch_app", 1)
            .addOnSuccessListener { appConfig -> onWearConfigFetched(appConfig) }

        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        // Creates a random id only when none is stored yet, then reuses it as the Crashlytics user
        // id. Any exception is swallowed so startup goes on.
        try {
            val prefs = WilmaClient.getInstance(this)
            if (prefs.getPreferences().getString("AlraRaInstance_UUID", null) == null) {
                prefs.getPreferences().edit()
                    .putString("AlraRaInstance_UUID", UUID.randomUUID().toString()).apply()
            }
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
                .setUserId(prefs.getPreferences().getString("AlraRaInstance_UUID", "unknown")!!)
        } catch (ignored: Exception) {}

        Customerly.configure(
            this, "YOUR_APP_ID",
            ColorUtils.resolveAttrColor(this, R.attr.colorPrimary)
        )

        // Starting the service can throw, for example under background start limits; the error is
        // printed and startup continues.
        try {
            startService(Intent(this, AlraRaWearableListenerService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
            e.message
        }

        // The evictor drops least recently used entries past cacheSize; the database provider
        // holds the cache index. Both must exist before SimpleCache is built.
        cacheEvict = LeastRecentlyUsedCacheEvictor(cacheSize)
        exoplayerDatabaseProvider = StandaloneDatabaseProvider(this)
        cache = SimpleCache(File(cacheDir, "media"), cacheEvict, exoplayerDatabaseProvider)

        // Registered last, so earlier steps cannot use it; addProvider appends it at lowest
        // priority.
        Security.addProvider(BouncyCastleProvider())
    }
}
