/*
 * Drives the account screens against a started room service: registering with an invite code,
 * per-field register errors, signing in after a wrong password, resetting with a recovery code,
 * and signing out. Each test starts the service with serve, launches MainActivity and works the UI
 * through the PlayerTest helpers. Accounts the UI must find already in place are made beforehand
 * through a separate RoomApi client from player or Guest, each with its own preferences.
 */
package cn.norlevik.roomtest

import org.junit.Assert.assertNull
import org.junit.Test

class AccountTest : PlayerTest() {
    @Test
    fun registerWithInviteCodeSignsInAndShowsRecoveryCode() {
        serve(invite = "PLAY2")
        launch()
        tap(text(R.string.ui_register))
        type(text(R.string.ui_username), "ada")
        type(text(R.string.ui_password_8_characters), "password1")
        // The invite is typed in lower case while the service was started with PLAY2, yet
        // registration is expected to succeed.
        type(text(R.string.ui_test_invite_code), "play2")
        tap(text(R.string.ui_register_and_sign_in))
        see(text(R.string.ui_save_this_code_to_reset_a_forgotten_password))
        confirm()
        see(home)
        see(text(R.string.ui_signed_in_value, "ada"))
    }

    @Test
    fun registerErrorsShowTheirOwnMessages() {
        serve(invite = "PLAY2")
        // Registers "taken" through a separate client with its own preferences, so the app stays
        // signed out and the UI's later attempt with that name gets the taken-username reply.
        player("taken").call("register", body("username" to "taken", "password" to "password1", "inviteCode" to "PLAY2"))
        launch()
        tap(text(R.string.ui_register))
        // Each row holds username, password, invite and the expected message. The form stays open
        // after each error, so the next row overwrites the same three fields: a two-letter name, a
        // five-character password, a wrong invite, then the name registered above.
        listOf(
            listOf("ab", "password1", "PLAY2", text(R.string.ui_use_3_20_letters_numbers_or_underscores)),
            listOf("ann", "short", "PLAY2", text(R.string.ui_use_a_password_of_8_72_characters)),
            listOf("ann", "password1", "PLAY3", text(R.string.ui_incorrect_test_invite_code)),
            listOf("taken", "password1", "PLAY2", text(R.string.ui_this_username_is_taken))
        ).forEach { (name, password, invite, message) ->
            type(text(R.string.ui_username), name)
            type(text(R.string.ui_password_8_characters), password)
            type(text(R.string.ui_test_invite_code), invite)
            tap(text(R.string.ui_register_and_sign_in))
            see(message)
        }
    }

    @Test
    fun signInWithWrongThenRightPassword() {
        serve()
        // Guest registers bob with password1 under its own preferences and joins no room, so the
        // app's sign-in with the default password matches.
        Guest("bob")
        launch()
        signIn("bob", "wrongpass1", register = false)
        see(text(R.string.ui_incorrect_username_or_password))
        signIn("bob", register = false)
        see(text(R.string.ui_signed_in_value, "bob"))
    }

    @Test
    fun forgotPasswordResetsWithRecoveryCode() {
        serve()
        val code = player("carol").call("register", body("username" to "carol", "password" to "password1")).getString("recoveryCode")
        launch()
        tap(text(R.string.ui_forgot_password))
        type(text(R.string.ui_username), "carol")
        type(text(R.string.ui_new_password_8_characters), "newpassword")
        // A wrong recovery code must be rejected before the real one is tried.
        type(text(R.string.ui_account_recovery_code), "0000-0000")
        tap(text(R.string.ui_reset_and_sign_in))
        see(text(R.string.ui_incorrect_recovery_code))
        // Spaces around the real code must not stop the reset from signing in.
        type(text(R.string.ui_account_recovery_code), " $code ")
        tap(text(R.string.ui_reset_and_sign_in))
        see(text(R.string.ui_signed_in_value, "carol"))
        // Logging in from another client with the new password checks that the reset changed the
        // stored password on the service.
        player("again").call("login", body("username" to "carol", "password" to "newpassword"))
    }

    @Test
    fun signOutReturnsToSignInAndClearsSession() {
        serve()
        launch()
        signIn("dan")
        see(home)
        settings(text(R.string.ui_sign_out))
        see(text(R.string.ui_use_your_own_account_to_join_friends))
        // The app's own preferences are named room-test, so a null session there shows that
        // signing out removed the stored cookie.
        assertNull(preferences().getString("session", null))
    }

    @Test
    fun testMembershipMakesMembersOnlyBoardsCreatable() {
        // Membership is taken before the four-player board is chosen, so reaching its lobby with
        // the partner label shows the board could be created.
        memberCreatesFourPlayerRoom()
        see(text(R.string.ui_seat_1_s_partner))
    }
}
