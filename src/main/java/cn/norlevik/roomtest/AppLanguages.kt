/*
 * Decides which AppLanguage the app shows and serves strings in it. Construction migrates an old
 * stored preference once, then calls refresh, which reads the selection and rebuilds a Resources
 * bound to that language. select stores a new choice and refreshes the same way, and text reads
 * from those resources. On API 33 and later the per-app locale list in LocaleManager decides the
 * selection; on older versions the "language" preference does.
 */
package cn.norlevik.roomtest

import android.app.LocaleManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale

internal class AppLanguages(private val context: Context, private val preferences: SharedPreferences) {
    var active = AppLanguage.ENGLISH
        private set
    private var localized = context.resources

    private val localeManager get() = context.getSystemService(LocaleManager::class.java)!!

    init {
        // Convert the legacy language preference to the current codes once.
        if (!preferences.getBoolean("language_migrated", false)) {
            val legacy = preferences.getString("language", null)
            // Only "zh" and "en" carry over; any other or missing value becomes "system".
            val migrated = when (legacy) { "zh" -> "zh-Hans"; "en" -> "en"; else -> "system" }
            preferences.edit().putBoolean("language_migrated", true).putString("language", migrated).apply()
            // Pushes the migrated value only when a legacy value existed and no app locale is set
            // yet; "system" gives an empty tag string and so an empty list.
            if (Build.VERSION.SDK_INT >= 33 && legacy != null && localeManager.applicationLocales.isEmpty()) {
                localeManager.applicationLocales = LocaleList.forLanguageTags(migrated.takeUnless { it == "system" }.orEmpty())
            }
        }
        refresh()
    }

    fun selection(): String = if (Build.VERSION.SDK_INT >= 33) {
        val locales = localeManager.applicationLocales
        // A list such as [zh-TW] maps to "zh-Hant" through AppLanguage.preferred.
        if (locales.isEmpty) "system" else AppLanguage.preferred(locales).code
    } else preferences.getString("language", "system").orEmpty()

    fun refresh() {
        val selection = selection()
        // "system", or any code not in the enum, falls back to the first supported device locale,
        // else ENGLISH.
        active = AppLanguage.entries.firstOrNull { it.code == selection } ?: AppLanguage.preferred(Resources.getSystem().configuration.locales)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocales(LocaleList(Locale.forLanguageTag(active.tag)))
        localized = context.createConfigurationContext(configuration).resources
    }

    fun select(code: String) {
        // Unsupported codes throw IllegalArgumentException before anything is stored.
        require(code == "system" || AppLanguage.entries.any { it.code == code })
        preferences.edit().putString("language", code).apply()
        if (Build.VERSION.SDK_INT >= 33) localeManager.applicationLocales = LocaleList.forLanguageTags(code.takeUnless { it == "system" }.orEmpty())
        refresh()
    }

    fun text(id: Int, vararg args: Any): String = if (args.isEmpty()) localized.getString(id) else localized.getString(id, *args)
}
