/*
 * Lists the languages the app offers, each with a locale code and tag, a display name, a short
 * label and a CJK flag, and maps device locales onto them. Chinese locales are split by script or
 * region; any other locale matches on its language code alone.
 */
package cn.norlevik.roomtest

import android.os.LocaleList
import java.util.Locale

internal enum class AppLanguage(val code: String, val tag: String, val nativeName: String, val shortName: String, val cjk: Boolean) {
    ENGLISH("en", "en", "English", "EN", false),
    SIMPLIFIED("zh-Hans", "zh-Hans", "简体中文", "简", true),
    TRADITIONAL("zh-Hant", "zh-Hant", "繁體中文", "繁", true),
    JAPANESE("ja", "ja", "日本語", "JA", true),
    KOREAN("ko", "ko", "한국어", "KO", true),
    SPANISH("es", "es", "Español", "ES", false),
    FRENCH("fr", "fr", "Français", "FR", false),
    GERMAN("de", "de", "Deutsch", "DE", false),
    PORTUGUESE("pt", "pt", "Português", "PT", false);

    companion object {
        fun fromLocale(locale: Locale): AppLanguage? = if (locale.language == "zh") {
            // && binds tighter than ||, so zh-TW with no script gives TRADITIONAL, while
            // zh-Hans-TW or plain zh gives SIMPLIFIED.
            if (locale.script == "Hant" || locale.country in listOf("TW", "HK", "MO") && locale.script.isEmpty()) TRADITIONAL else SIMPLIFIED
        } else {
            entries.firstOrNull { it.code == locale.language }
        }

        fun preferred(locales: LocaleList): AppLanguage {
            // The first locale that maps wins: for [it, ja, fr] the result is JAPANESE, and a list
            // with no match falls back to ENGLISH.
            for (index in 0 until locales.size()) fromLocale(locales[index])?.let { return it }
            return ENGLISH
        }
    }
}
