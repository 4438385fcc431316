/*
 * Covers what the app opens on: sign-in with an error when the address can't be reached, and a
 * saved session that goes straight into its room.
 */
package cn.norlevik.roomtest

import java.net.ServerSocket
import org.junit.Test

class StartTest : PlayerTest() {
    @Test
    fun unreachableAddressShowsSignInWithServiceUnavailable() {
        // Binding port 0 and closing the socket straight away yields a local port with nothing
        // listening.
        val closed = ServerSocket(0).use { it.localPort }
        launch("http://127.0.0.1:$closed")
        see(text(R.string.ui_service_unavailable_check_your_connection_and_try_again))
        see(text(R.string.ui_use_your_own_account_to_join_friends))
    }

    @Test
    fun savedSessionOpensStraightIntoItsRoomElseSignIn() {
        serve()
        launch()
        see(text(R.string.ui_use_your_own_account_to_join_friends))
        // Registering under the app's own preferences name saves a session that the next launch
        // reads.
        val saved = player("room-test")
        saved.call("register", body("username" to "ada", "password" to "password1"))
        val code = newRoom(saved)
        launch()
        see(code.chunked(3).joinToString(" "))
        see(text(R.string.ui_copy_code))
    }
}
