package parsing

import appconfig.AppConfig
import org.json.JSONObject

/** Reads the config API's `result` object; null when it holds no url. */
object ConfigParser {

    fun parse(result: JSONObject) = result.optString("url").takeIf { it.isNotEmpty() }?.let(::AppConfig)
}
