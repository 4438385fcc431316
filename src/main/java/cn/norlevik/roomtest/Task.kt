/*
 * A timed task whose text is picked per language.
 */
package cn.norlevik.roomtest

data class Task(
  val zh: String,
  val en: String,
  val seconds: Int,
  val translations: Map<String, String> = emptyMap(),
) {
  /**
   * Missing or blank translations fall back to en.
   */
  internal fun text(language: AppLanguage): String =
    when (language) {
      AppLanguage.SIMPLIFIED -> zh
      AppLanguage.ENGLISH -> en
      else -> translations[language.code]?.takeIf(String::isNotBlank) ?: en
    }
}
