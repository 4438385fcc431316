/*
 * Checks parsing, drawing and pure rules, mostly without launching the activity: RoomState from a
 * four-player reply, the four-player board drawing, language choice from locales, task text
 * fallback, server address checks and the session cookie. The parsing test and the drawing test
 * share the fixed reply fourPlayers.
 */
package cn.norlevik.roomtest

import android.os.LocaleList
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class RulesTest : PlayerTest() {
    /**
     * A four-player reply seen from seat 2, with seats 1 and 2 empty and several dice and winners
     * null, so parsing must keep each null in its place.
     */
    private val fourPlayers = """{"room": {"code": "123456", "revision": 4, "mode": "four", "scene": "remote",
            "stage": "playing", "host": 0, "me": 2, "partner": 2, "seats": [{"name": "a", "ready": true, "member": true}, null, null,
            {"name": "d", "ready": false, "member": false}], "canStart": false, "cellLimit": 0, "pendingDie": null,
            "game": {"positions": [1, 1, 3, 1], "current": 2, "turn": 3, "phase": "roll", "trail": [], "lastRoll": null,
            "rollStart": null, "partners": [2, 3, 0, 1], "effect": "", "completed": 1, "skipped": 1, "winner": null},
            "order": {"dice": [6, null, 4, null], "winner": null, "ties": 2}, "choices": [0, 3]}}"""

    @Test
    fun roomReplyKeepsNullSeatsDiceAndWinner() {
        // A reply whose room is null gives no RoomState.
        assertNull(RoomState.from(JSONObject("""{"room": null}""")))
        val room = RoomState.from(JSONObject(fourPlayers))!!
        assertEquals(listOf(Seat("a", true, true), null, null, Seat("d", false, false)), room.seats)
        assertEquals(listOf(6, null, 4, null), room.dice)
        // Only ties has a value, 2; the JSON nulls must come back as Kotlin null rather than 0.
        assertEquals(listOf(null, null, 2, null), listOf(room.pendingDie, room.orderWinner, room.ties, room.game!!.winner))
        assertEquals(listOf(null, null), listOf(room.game.lastRoll, room.game.rollStart))
        assertTrue(room.four)
        // For this reply, taskKey is the room code followed by /0.
        assertEquals("123456/0", room.taskKey)
    }

    @Test
    fun fourPlayerBoardDrawsItsRingsArrowsAndCentreLegend() {
        val context = RuntimeEnvironment.getApplication()
        val languages = AppLanguages(context, preferences())
        // Builds the board straight from the parsed reply with no tasks, then reads its drawn text
        // through boardText.
        val drawn = boardText(BoardAssets(context).board(context, RoomState.from(JSONObject(fourPlayers))!!, emptyMap(), languages))
        val expected = listOf("1", "99", languages.text(R.string.ui_board_finish, 100), languages.text(R.string.ui_members_only),
            languages.text(R.string.ui_board_four), languages.text(R.string.ui_board_four_route), languages.text(R.string.ui_board_jump_rule))
        assertTrue(drawn.toString(), drawn.containsAll(expected))
    }

    @Test
    fun languageFromLocale() {
        // Chinese tags map by script or region: Hant, TW, HK and MO give Traditional, while an
        // explicit Hans script outweighs the HK region. Italian matches no language.
        val cases = mapOf(
            "zh-Hant" to AppLanguage.TRADITIONAL, "zh-TW" to AppLanguage.TRADITIONAL, "zh-HK" to AppLanguage.TRADITIONAL,
            "zh-MO" to AppLanguage.TRADITIONAL, "zh-Hans-HK" to AppLanguage.SIMPLIFIED, "zh-CN" to AppLanguage.SIMPLIFIED,
            "zh" to AppLanguage.SIMPLIFIED, "pt-BR" to AppLanguage.PORTUGUESE, "it" to null
        )
        cases.forEach { (tag, language) -> assertEquals(tag, language, AppLanguage.fromLocale(Locale.forLanguageTag(tag))) }
        // preferred takes the first supported locale in the list after skipping Italian, and falls
        // back to English when none of them is supported.
        assertEquals(AppLanguage.KOREAN, AppLanguage.preferred(LocaleList.forLanguageTags("it,ko,ja")))
        assertEquals(AppLanguage.ENGLISH, AppLanguage.preferred(LocaleList.forLanguageTags("it,nl")))
    }

    @Test
    fun taskTextFallsBackToEnglish() {
        // German's text is blank and Traditional has none, so both fall back to English.
        val task = Task("中文", "English", 0, mapOf("fr" to "Français", "de" to " "))
        assertEquals(
            listOf("中文", "English", "Français", "English", "English"),
            listOf(AppLanguage.SIMPLIFIED, AppLanguage.ENGLISH, AppLanguage.FRENCH, AppLanguage.GERMAN, AppLanguage.TRADITIONAL).map(task::text)
        )
    }

    @Test
    fun serverAddressCheck() {
        val api = RoomApi(preferences("address"))
        // Accepted: https to any host, and http only to localhost, loopback and the 10,
        // 172.16–172.31 and 192.168 ranges. Each accepted address is saved, so the last one stays.
        listOf(
            "https://rooms.example", "https://rooms.example:8443/", "http://localhost:8080", "http://127.0.0.1:9",
            "http://10.1.2.3", "http://172.16.0.1", "http://172.31.255.255", "http://192.168.0.5"
        ).forEach { api.configure(it) }
        assertEquals("http://192.168.0.5", preferences("address").getString("endpoint", null))
        // Refused: http to a public host, addresses just outside the private ranges, an
        // out-of-range octet, other schemes, a path, query, user info or fragment, and a bare
        // word.
        listOf(
            "http://rooms.example", "http://172.32.0.1", "http://192.169.0.1", "http://10.0.0.256", "ftp://rooms.example",
            "https://rooms.example/api", "https://rooms.example?x=1", "https://user@rooms.example", "https://rooms.example#top", "rooms"
        ).forEach { address ->
            val error = runCatching { api.configure(address) }.exceptionOrNull()
            assertEquals(address, "invalid_endpoint", (error as? ApiError)?.code)
        }
        // Refused addresses leave the saved endpoint unchanged.
        assertEquals("http://192.168.0.5", api.endpoint)
    }

    @Test
    fun sessionCookieIsSetAndClearedByAnEmptyValue() {
        serve()
        val api = player("cookie")
        api.call("register", body("username" to "kim", "password" to "password1"))
        // The session is stored as a cookie pair under the session key of that client's
        // preferences.
        assertTrue(preferences("cookie").getString("session", null)!!.startsWith("chess_local_session="))
        // A new client over the same preferences sends the saved cookie, so the service sees kim
        // signed in.
        assertEquals("kim", player("cookie").call("me").getJSONObject("user").getString("username"))
        api.call("logout", body())
        // Logging out clears the cookie with an empty value, which removes the stored session.
        assertNull(preferences("cookie").getString("session", null))
        assertTrue(player("cookie").call("me").isNull("user"))
    }
}
