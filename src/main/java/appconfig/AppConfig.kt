package appconfig

/** The remote config: the page the WebView shows. */
data class AppConfig(val url: String)
