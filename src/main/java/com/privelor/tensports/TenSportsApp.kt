package com.privelor.tensports

import android.app.Application
import android.app.NotificationManager
import android.os.Build
import android.webkit.WebView
import callbacks.OwnerCallback
import channels.NotificationChannels
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

/**
 * Application entry point — configures WebView, Firebase Remote Config
 * and the notification channel.
 */
class TenSportsApp : Application() {

    /** Settings repository, created lazily and shared across the app lifetime. */
    val settingsProvider: Lazy<Any?> = lazy(OwnerCallback(this, 3))

    override fun onCreate() {
        super.onCreate()

        // Give every process other than the main one its own WebView data directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = Application.getProcessName()
            if (packageName != processName) {
                WebView.setDataDirectorySuffix(processName)
            }
        }
        WebView.setWebContentsDebuggingEnabled(false)

        // ── Firebase Remote Config ──────────────────────────────
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600L) // Allow the cache to be used if fetched within the last hour
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)

        val defaultsMap = mapOf("config_api_base_url" to "https://config-api.example/")
        remoteConfig.setDefaultsAsync(defaultsMap)

        remoteConfig.fetchAndActivate()

        // ── Notification channel ────────────────────────────────
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            if (nm != null) {
                NotificationChannels.prepare()
                nm.createNotificationChannel(
                    NotificationChannels.buildChannel(
                        getString(R.string.notif_channel_name),
                        getString(R.string.notif_channel_desc)
                    )
                )
            }
        }
    }
}
