// Stand-in for Firebase Remote Config, which no registry here serves. It keeps the defaults;
// fetchAndActivate takes the "server" values from Java system properties of the same keys.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig private constructor() {
    private val values = HashMap<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings) = Unit

    fun setDefaultsAsync(defaults: Map<String, Any>) = defaults.forEach { (key, value) -> values[key] = "$value" }

    fun fetchAndActivate() = values.keys.forEach { key -> System.getProperty(key)?.let { values[key] = it } }

    fun getString(key: String) = values[key] ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        fun getInstance() = instance
    }
}

class FirebaseRemoteConfigSettings {
    class Builder {
        fun setMinimumFetchIntervalInSeconds(seconds: Long) = this

        fun build() = FirebaseRemoteConfigSettings()
    }
}
