/*
 * Plays the board game through the host's UI while a guest acts through RoomApi, with serve given
 * a fixed list of dice so every roll is known. The dice are listed in the order rolls are made,
 * and the first two always settle the order roll. The host's screen only learns of guest moves
 * when poll lets the room page's polling run, so each guest action is followed by poll before see.
 */
package cn.norlevik.roomtest

import android.widget.Spinner
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GameTest : PlayerTest() {
    @Test
    fun orderRollTieThenWinnerChoosesToGoSecond() {
        // The first 3 and 3 tie the order roll, then the host's 5 beats the guest's 2.
        val guest = hostWithGuest(3, 3, 5, 2)
        startOrder(guest)
        tap(text(R.string.ui_roll_for_order))
        see("3")
        guest.act("order-roll")
        poll()
        see(text(R.string.ui_the_highest_roll_tied_roll_again))
        tap(text(R.string.ui_roll_for_order))
        see("5")
        guest.act("order-roll")
        poll()
        see(text(R.string.ui_i_go_first))
        tap(text(R.string.ui_i_go_second))
        see(text(R.string.ui_waiting_for_value, "guest"))
        // Choosing to go second gives the first turn to seat 1, the guest.
        assertEquals(1, guest.room().game!!.current)
    }

    @Test
    fun turnOpensActionViewSkipRerollAndDone() {
        // After the order roll's 5 and 2, the host's 5 and 1 reach spaces 6 and 7, the guest's 5
        // and 1 do the same, and the host's final 3 goes from 7 to 10.
        val guest = hostWithGuest(5, 2, 5, 1, 5, 1, 3)
        startPlaying(guest)
        roll()
        see("Action for space 6")
        // The board's description lists each seat's space in seat order: the host on 6, the guest
        // still on 1.
        assertEquals(text(R.string.ui_board_positions, "6, 1"), all().filterIsInstance<ChessBoard>().single().contentDescription)
        tap("×")
        tap(text(R.string.ui_view_action))
        see("Action for space 6")
        tap("×")
        tap(text(R.string.ui_skip))
        see(text(R.string.ui_skip_this_action))
        confirm()
        roll(R.string.ui_roll_again)
        see("Action for space 7")
        tap(text(R.string.ui_done))
        see(text(R.string.ui_waiting_for_value, "guest"))
        // The host skipped the action on space 6 and completed the one on space 7.
        assertEquals(1 to 1, guest.room().game!!.let { it.completed to it.skipped })
        // The guest's landings open here too: a new landing replaces the open popup, which then
        // closes when the turn passes.
        guest.act("roll")
        poll()
        // The guest's move animates on the host's screen, so a second poll is needed before its
        // landing popup shows.
        see(text(R.string.ui_moving))
        poll()
        see("Action for space 6")
        guest.act("complete", "result" to "completed")
        guest.act("roll")
        poll()
        see("Action for space 7")
        guest.act("complete", "result" to "completed")
        poll()
        roll()
        see("Action for space 10")
    }

    @Test
    fun actionTimerCountsPausesRunsOutResetsAndKeepsRunningThroughALanguageChange() {
        // After the order roll, the host's 2 takes the pawn from space 1 to space 3, whose popup
        // has the timer switch.
        val guest = hostWithGuest(5, 2, 2)
        startPlaying(guest)
        roll()
        see("Action for space 3")
        all().filterIsInstance<Switch>().single().performClick()
        see("00:30")
        tap(text(R.string.ui_start))
        // Two polls of 900 ms pass more than one second, so one second has gone from the 30.
        poll()
        poll()
        see("00:29")
        tap(text(R.string.ui_pause))
        // While paused, the extra poll leaves the display at 00:29.
        poll()
        see("00:29")
        tap(text(R.string.ui_resume))
        // 34 polls of 900 ms are 30.6 seconds, more than the 29 left, so the clock reaches zero
        // and the time-up label shows disabled.
        repeat(34) { poll() }
        see("00:00")
        assertFalse(see(text(R.string.ui_time_up)).isEnabled)
        tap(text(R.string.ui_reset))
        see("00:30")
        tap(text(R.string.ui_start))
        // The language change redraws the popup in French, and the two polls after it show the
        // started timer kept counting.
        tap("EN")
        choose("Français")
        see("Action pour la case 3")
        poll()
        poll()
        see("00:29")
    }

    @Test
    fun doneWithChoicesGivesTheChosenDie() {
        // After the order roll, the host's 4 lands on space 5, whose Done asks for a die result.
        val guest = hostWithGuest(5, 2, 4)
        startPlaying(guest)
        roll()
        see("Action for space 5")
        tap(text(R.string.ui_done))
        see(text(R.string.ui_choose_die_result))
        val (player, die) = all().filterIsInstance<Spinner>()
        // Spinner positions start at zero: player position 1 and die position 5 give a six that
        // the guest's next roll uses, taking it from 1 to 7.
        player.setSelection(1)
        die.setSelection(5)
        confirm()
        see(text(R.string.ui_waiting_for_value, "guest"))
        assertEquals(listOf(5, 7), guest.act("roll")!!.game!!.positions)
    }

    @Test
    fun rollPastTheFreeSpacesIsSavedUntilEveryoneIsAMember() {
        // After the 5 and 2 of the order roll, the host's 6 and the guest's 6 each reach space 7.
        // The host's next 6 would pass space 11, so it is held.
        val guest = hostWithGuest(5, 2, 6, 6, 6)
        startPlaying(guest)
        roll()
        tap(text(R.string.ui_done))
        see(text(R.string.ui_waiting_for_value, "guest"))
        guest.act("roll")
        guest.act("complete", "result" to "completed")
        poll()
        tap(text(R.string.ui_roll_dice))
        see(text(R.string.ui_saved_roll_value_continue_once_everyone_is_a_member, 6))
        // The board draws space 11 together with the members-only label.
        assertTrue(boardText().containsAll(listOf("11", text(R.string.ui_members_only))))
        tap(text(R.string.ui_membership))
        confirm()
        toast(text(R.string.ui_24_hour_test_membership_active))
        // The held roll waits until every player is a member, so the guest takes membership
        // through its own client too.
        guest.api.call("test-membership", body("enabled" to true))
        poll()
        roll(R.string.ui_resume_move)
        see("Action for space 13")
        assertEquals(listOf(13, 7), guest.room().game!!.positions)
    }

    @Test
    fun finishShowsWinnerAndCountsThenPlayAgain() {
        // Seventeen sixes follow the order roll, and members = true gives both players membership
        // so no roll is held at space 11.
        val guest = hostWithGuest(5, 2, *IntArray(17) { 6 }, members = true)
        startPlaying(guest)
        val me = player("room-test")
        // Plays turns straight through the API, reading the room fresh on each pass for its
        // revision. The host's client completes each action and the guest skips, until the host
        // stands on 49 at the start of its own roll: 1 + 8 × 6.
        while (true) {
            val room = RoomState.from(me.call("rooms/current"))!!
            val game = room.game!!
            if (game.positions[0] == 49 && game.current == 0 && game.phase == "roll") break
            val (api, result) = if (game.current == 0) me to "completed" else guest.api to "skipped"
            val action = if (game.phase == "roll") body("revision" to room.revision) else body("revision" to room.revision, "result" to result)
            api.call("rooms/${room.code}/${if (game.phase == "roll") "roll" else "complete"}", action)
        }
        poll()
        // Eight host turns and eight guest turns were played, so this is turn 17.
        see(text(R.string.ui_turn_value, 17))
        roll()
        tap(text(R.string.ui_done))
        see(text(R.string.ui_choose_die_result))
        confirm()
        see(text(R.string.ui_game_complete))
        see(text(R.string.ui_value_reached_the_finish, "host"))
        // Nine actions were completed, eight in the loop plus the final Done, and the guest
        // skipped eight.
        see(text(R.string.ui_value_completed_value_skipped, 9, 8))
        tap(text(R.string.ui_play_again))
        see(text(R.string.ui_copy_code))
        assertEquals("lobby", guest.room().stage)
    }

    @Test
    fun boardDrawsNumbersActionsStartFinishAndLegend() {
        // After the order roll, the host's 1 lands on space 2, and the board draws that action's
        // text as well.
        val guest = hostWithGuest(5, 2, 1)
        startPlaying(guest)
        roll()
        see("Action for space 2")
        val drawn = boardText()
        val expected = listOf(
            text(R.string.ui_board_start, 1), "Action for space 2", "10", "Action for space 10", "11",
            text(R.string.ui_members_only), text(R.string.ui_board_finish, 50), text(R.string.ui_board_beginner),
            text(R.string.ui_board_paired_route), text(R.string.ui_board_confirm_rule)
        )
        assertTrue(drawn.toString(), drawn.containsAll(expected))
    }
}
