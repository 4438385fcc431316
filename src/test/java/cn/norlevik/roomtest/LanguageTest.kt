/*
 * Checks that choosing a language from the toolbar redraws the screen and is kept across a
 * relaunch, and that every language gives its own text.
 */
package cn.norlevik.roomtest

import org.junit.Assert.assertEquals
import org.junit.Test

class LanguageTest : PlayerTest() {
    @Test
    fun toolbarLanguageRedrawsSignInAndSurvivesRestart() {
        serve()
        launch()
        see("Sign in")
        tap("EN")
        choose("Français")
        see("Se connecter")
        see("FR")
        // Relaunching reads the saved choice back from preferences, so French stays.
        launch()
        see("Se connecter")
        tap("FR")
        choose("Suivre le système")
        see("Sign in")
        see("EN")
    }

    @Test
    fun everyLanguageResolvesToItsOwnStrings() {
        serve()
        launch()
        val languages = AppLanguages(activity, preferences())
        // Selects each language in turn and reads the same string, so a distinct text for every
        // entry shows that each language has its own sign-in text.
        val signIn = AppLanguage.entries.map { languages.select(it.code); languages.text(R.string.ui_sign_in) }
        assertEquals(AppLanguage.entries.size, signIn.toSet().size)
    }
}
