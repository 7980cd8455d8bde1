/*
 * Fetches the app config off the main thread, parses its result object, and on success both saves
 * the raw body to preferences and keeps the parsed config in memory.
 */
package appconfig

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import parsing.ConfigParser
import java.net.URL

/** Fetches the config and keeps the last one. */
class SettingsRepository(context: Context) {

    val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var cachedConfig: AppConfig? = null

    /** GETs `<config_api_base_url>config`; null on any failure. */
    suspend fun fetchConfig(): AppConfig? = withContext(Dispatchers.IO) {
        runCatching {
            val baseUrl = FirebaseRemoteConfig.getInstance().getString("config_api_base_url")
            // Any throw from the URL, read or JSON steps is caught by runCatching, so the call
            // returns null.
            val body = URL(baseUrl + "config").readText()
            ConfigParser.parse(JSONObject(body).getJSONObject("result"))?.also {
                prefs.edit().putString("raw_json", body).apply()
                cachedConfig = it
            }
        }.getOrNull()
    }
}
