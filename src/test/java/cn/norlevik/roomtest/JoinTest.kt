/*
 * Covers joining from the app: checking and using a room code, the messages for unknown and full
 * rooms, and Resume my room from settings. Rooms are made beforehand through Guest and newRoom
 * clients before the app signs in its own player.
 */
package cn.norlevik.roomtest

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test

class JoinTest : PlayerTest() {
    @Test
    fun joinByCodeAfterAFieldErrorForFiveDigits() {
        serve()
        val code = newRoom(Guest("host").api, "remote")
        launch()
        signIn("guest")
        tap(text(R.string.ui_join_room))
        type(text(R.string.ui_room_code), "12345")
        tap(text(R.string.ui_join_this_room))
        // Five digits are rejected on the field itself, as the EditText's error rather than a
        // dialog.
        assertEquals(text(R.string.ui_enter_six_digits), all().filterIsInstance<EditText>().single().error)
        type(text(R.string.ui_room_code), code)
        tap(text(R.string.ui_join_this_room))
        see(text(R.string.ui_copy_code))
        see("host")
    }

    @Test
    fun joinUnknownOrFullRoomShowsItsMessage() {
        serve()
        val code = newRoom(Guest("host").api)
        // The second player fills the two-seat beginner room.
        Guest("second", code)
        launch()
        signIn("third")
        tap(text(R.string.ui_join_room))
        // Any six-digit code other than the real one brings the not-found message.
        type(text(R.string.ui_room_code), if (code == "999999") "999998" else "999999")
        tap(text(R.string.ui_join_this_room))
        see(text(R.string.ui_room_not_found))
        type(text(R.string.ui_room_code), code)
        tap(text(R.string.ui_join_this_room))
        see(text(R.string.ui_room_is_full))
    }

    @Test
    fun resumeMyRoomReturnsToTheCurrentRoomOrSaysNone() {
        serve()
        launch()
        signIn("fay")
        settings(text(R.string.ui_resume_my_room))
        toast(text(R.string.ui_no_active_room))
        // This client shares the app's preferences name, so it creates the room for the player
        // signed in on screen.
        newRoom(player("room-test"))
        settings(text(R.string.ui_resume_my_room))
        see(text(R.string.ui_copy_code))
    }
}
