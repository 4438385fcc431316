package cn.norlevik.roomtest

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.RoomService

/**
 * Exercises a room's life from the host's screen: changing the service address, creating rooms on
 * free and members-only boards, the four-player lobby, leaving, and the states polling can report.
 * Guests act through their own RoomApi, and their changes reach the host's screen only after poll.
 * Tests that stop or replace the service keep it in the service field so that stopService still
 * stops the one running.
 */
class RoomTest : PlayerTest() {
    @Test
    fun testServerAddressRejectsAnInvalidOneThenSavesAndProbesAgain() {
        // The old address is kept to check that the rejected one was not saved.
        val old = serve().address
        launch()
        signIn("ann")
        settings(text(R.string.ui_test_server_address))
        // The address dialog's field is found by its hint, and plain http to a public host is
        // refused.
        type("https://…", "http://example.com")
        confirm()
        see(text(R.string.ui_enter_a_valid_server_address))
        assertEquals(old, preferences().getString("endpoint", null))
        // A second service on another address, and the finally block stops it because stopService
        // only stops the one in service.
        val next = RoomService().start()
        try {
            settings(text(R.string.ui_test_server_address))
            type("https://…", next.address)
            confirm()
            // Saving a new address sends the app back to sign-in and drops the stored session.
            see(text(R.string.ui_use_your_own_account_to_join_friends))
            assertEquals(next.address, preferences().getString("endpoint", null))
            assertNull(preferences().getString("session", null))
        } finally {
            next.stop()
        }
    }

    @Test
    fun createRoomOffersMembershipForMembersOnlyBoardsElseOpensTheLobby() {
        serve()
        launch()
        signIn("ann")
        tap(text(R.string.ui_two_advanced))
        tap(text(R.string.ui_create_room))
        see(text(R.string.ui_everyone_needs_their_own_membership_for_this_board))
        see(text(R.string.ui_membership))
        // ‹ backs out of the membership offer.
        tap("‹")
        tap(text(R.string.ui_two_beginner))
        tap(text(R.string.ui_create_room))
        tap(text(R.string.ui_remote))
        see(text(R.string.ui_remote_games_sync_moves_and_use_the_original_board_tasks))
        tap(text(R.string.ui_create_this_room))
        // The lobby heading joins the board, the scene and the seats taken, here 1 of 2.
        see("${text(R.string.ui_two_beginner)} · ${text(R.string.ui_remote)}  ·  1/2")
        // The code is shown in two groups of three digits, for example 123 456.
        see(roomCode().chunked(3).joinToString(" "))
    }

    @Test
    fun fourPlayerLobbySeatsCopyNoticePartnerRulesAndStart() {
        val code = memberCreatesFourPlayerRoom()
        see(text(R.string.ui_share_the_room_code_and_wait_for_friends))
        tap(text(R.string.ui_copy_code))
        toast(text(R.string.ui_room_code_copied))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text)
        // bea and cyd join with membership and dee without, so starting stays blocked until dee
        // takes it.
        val guests = listOf(Guest("bea", code, member = true), Guest("cyd", code, member = true), Guest("dee", code))
        poll()
        see(text(R.string.ui_each_player_needs_test_membership_before_you_can_start))
        see(listOf(text(R.string.ui_free), text(R.string.ui_not_ready)).joinToString(" · "))
        guests[2].api.call("test-membership", body("enabled" to true))
        poll()
        see(text(R.string.ui_the_host_can_start_once_everyone_is_ready))
        see(listOf(text(R.string.ui_host), text(R.string.ui_member), text(R.string.ui_not_ready)).joinToString(" · "))
        // Tapping a seat's name picks that player as partner, and the wait lasts until bea's room
        // reply reports partner 1.
        tap("bea")
        waitFor("partner bea") { guests[0].room().partner.takeIf { it == 1 } }
        settings(text(R.string.ui_rules))
        see(text(R.string.ui_everyone_rolls_for_order_the_highest_goes_first_move_by_the_die_result_the_o))
        confirm()
        tap(text(R.string.ui_ready))
        see(text(R.string.ui_cancel_ready))
        guests.forEach { it.act("ready", "ready" to true) }
        poll()
        tap(text(R.string.ui_start_game))
        see(text(R.string.ui_roll_once_the_highest_goes_first))
        assertEquals("order", guests[2].room().stage)
    }

    @Test
    fun leaveWarnsByStageAndOthersSeeRoomEnded() {
        val guest = hostWithGuest()
        // Leaving the lobby only frees the seat, and the host role passes to the guest at seat 1.
        tap("‹")
        see(text(R.string.ui_your_seat_will_be_freed))
        confirm()
        see(home)
        assertEquals(1, guest.room().host)
        val other = join("other", createRoom())
        startOrder(other)
        // Once the order roll has begun, going back warns that leaving ends the game, and the
        // negative button keeps the host in the room.
        activity.onBackPressed()
        see(text(R.string.ui_leaving_ends_this_game_for_everyone))
        confirm(DialogInterface.BUTTON_NEGATIVE)
        // The other player's leaving ends the room on the host's next poll.
        other.act("leave")
        poll()
        see(text(R.string.ui_room_ended))
        see(text(R.string.ui_a_player_left_the_room))
        tap(text(R.string.ui_back_home))
        see(home)
    }

    @Test
    fun rulesInATwoPlayerRoom() {
        hostWithGuest()
        settings(text(R.string.ui_rules))
        see(text(R.string.ui_both_players_roll_the_higher_roll_chooses_first_or_second_move_by_the_die_re))
    }

    @Test
    fun pollingShowsOthersThenLostServiceThenExpiredSession() {
        val guest = hostWithGuest()
        guest.act("ready", "ready" to true)
        poll()
        see(listOf(text(R.string.ui_free), text(R.string.ui_ready)).joinToString(" · "))
        // The port is kept so that a new service can later be started on the same address.
        val port = service!!.address.substringAfterLast(':').toInt()
        service!!.stop()
        poll()
        see(text(R.string.ui_connection_lost_reconnecting))
        assertFalse(see(text(R.string.ui_ready)).isEnabled)
        // Restarting the same service brings its sessions back, so the ready tap works again.
        service!!.start()
        poll()
        tap(text(R.string.ui_ready))
        see(text(R.string.ui_cancel_ready))
        service!!.stop()
        // A new RoomService on the same port does not accept the old session, so the next poll
        // sends the app back to sign-in.
        service = RoomService(port = port).start()
        poll()
        see(text(R.string.ui_sign_in_again))
        see(text(R.string.ui_use_your_own_account_to_join_friends))
    }
}
