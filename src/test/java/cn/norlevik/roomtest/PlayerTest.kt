package cn.norlevik.roomtest

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.RoomService

/** Drives MainActivity as a player does, against the room service stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class PlayerTest {
    var service: RoomService? = null
    lateinit var controller: ActivityController<MainActivity>
    val activity get() = controller.get()

    @After
    fun stopService() {
        service?.stop()
    }

    fun serve(vararg dice: Int, invite: String? = null) = RoomService(invite, dice.toList()).start().also { service = it }

    fun preferences(name: String = "room-test") =
        RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

    fun launch(address: String = service!!.address): MainActivity {
        preferences().edit().putString("endpoint", address).commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the room page's polling run once. */
    fun poll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))

    fun text(id: Int, vararg args: Any) = activity.text(id, *args)

    /** Home's note under its heading. */
    val home get() = text(R.string.ui_choose_a_board_and_invite_friends)

    private fun roots(): List<View> = listOf(activity.window.decorView) +
        ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun shown(view: View): Boolean = view.visibility == View.VISIBLE && (view.parent as? View)?.let(::shown) ?: true

    fun all() = roots().flatMap(::views).filter(::shown)

    fun findOrNull(value: String) = all().lastOrNull { (it as? TextView)?.text?.toString() == value }

    /** Waits until a view shows this exact text, running the app's replies as they come. */
    fun see(value: String): View = waitFor(value) { findOrNull(value) }

    /** Waits until the latest toast says this. */
    fun toast(value: String) = waitFor(value) { ShadowToast.getTextOfLatestToast()?.toString()?.takeIf { it == value } }

    fun <T> waitFor(value: String, found: () -> T?): T {
        repeat(1000) {
            idle()
            found()?.let { return it }
            Thread.sleep(10)
        }
        fail("not shown: $value; shown: " + all().mapNotNull { (it as? TextView)?.text?.toString() }.filter(String::isNotEmpty))
        error("unreachable")
    }

    /** Clicks the enabled view that shows this text, or the nearest clickable one around it. */
    fun tap(value: String) {
        var view = waitFor(value) { findOrNull(value)?.takeIf { it.isEnabled } }
        while (!view.isClickable && view.parent is View) view = view.parent as View
        view.performClick()
        idle()
    }

    fun type(hint: String, value: String) {
        waitFor(hint) { all().filterIsInstance<EditText>().lastOrNull { it.hint?.toString() == hint || it.contentDescription == hint } }.setText(value)
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** Picks an item of the latest list dialog, such as the settings. */
    fun choose(item: String) {
        val index = shadowOf(dialog()).items.indexOfFirst { it.toString() == item }
        check(index >= 0) { "no item $item in " + shadowOf(dialog()).items.toList() }
        shadowOf(dialog()).clickOnItem(index)
        idle()
    }

    fun settings(item: String) {
        tap("⋯")
        choose(item)
    }

    fun confirm(button: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog().getButton(button).performClick()
        idle()
    }

    fun signIn(name: String, password: String = "password1", register: Boolean = true) {
        if (register) tap(text(R.string.ui_register))
        type(text(R.string.ui_username), name)
        type(text(R.string.ui_password_8_characters), password)
        tap(text(if (register) R.string.ui_register_and_sign_in else R.string.ui_sign_in))
        if (register) {
            see(text(R.string.ui_recovery_code))
            confirm()
        }
    }

    /** Creates a room of the selected board from Home; returns its code. */
    fun createRoom(): String {
        tap(text(R.string.ui_create_room))
        tap(text(R.string.ui_create_this_room))
        see(text(R.string.ui_copy_code))
        return roomCode()
    }

    /** Signs in, takes the test membership through Settings and creates a four-player room; returns its code. */
    fun memberCreatesFourPlayerRoom(): String {
        serve()
        launch()
        signIn("ann")
        settings(text(R.string.ui_membership))
        confirm()
        toast(text(R.string.ui_24_hour_test_membership_active))
        tap(text(R.string.ui_four_players))
        return createRoom()
    }

    /** A host through the UI and a guest through RoomApi in a beginner room. */
    fun hostWithGuest(vararg dice: Int, members: Boolean = false): Guest {
        serve(*dice)
        launch()
        signIn("host")
        val code = createRoom()
        if (members) player("room-test").call("test-membership", body("enabled" to true))
        return join("guest", code, members)
    }

    /** A guest joins and the host's room page shows them. */
    fun join(name: String, code: String, member: Boolean = false) = Guest(name, code, member).also {
        poll()
        see(name)
    }

    fun startOrder(guest: Guest) {
        tap(text(R.string.ui_ready))
        see(text(R.string.ui_cancel_ready))
        guest.act("ready", "ready" to true)
        poll()
        tap(text(R.string.ui_start_game))
        see(text(R.string.ui_roll_for_turn_order))
    }

    /** Plays the order roll with dice 5 (host) and 2 (guest): the host goes first. */
    fun startPlaying(guest: Guest) {
        startOrder(guest)
        tap(text(R.string.ui_roll_for_order))
        see(text(R.string.ui_waiting_for_other_players_to_roll))
        guest.act("order-roll")
        poll()
        tap(text(R.string.ui_i_go_first))
        see(text(R.string.ui_roll_dice))
    }

    /** Rolls through the UI and lets the pawn's move play out. */
    fun roll(label: Int = R.string.ui_roll_dice) {
        tap(text(label))
        see(text(R.string.ui_moving))
        poll()
    }

    /** The texts that the game board draws. */
    internal fun boardText(board: ChessBoard = all().filterIsInstance<ChessBoard>().single()): List<String> {
        board.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), 0)
        board.layout(0, 0, board.measuredWidth, board.measuredHeight)
        val canvas = Canvas(Bitmap.createBitmap(board.width, board.height, Bitmap.Config.ARGB_8888))
        board.draw(canvas)
        return shadowOf(canvas).let { drawn -> (0 until drawn.textHistoryCount).map { drawn.getDrawnTextEvent(it).text } }
    }

    /** Creates a beginner room through this RoomApi; returns its code. */
    fun newRoom(api: RoomApi, scene: String = "together") =
        RoomState.from(api.call("rooms", body("mode" to "beginner", "scene" to scene)))!!.code

    fun roomCode(): String = RoomState.from(player("room-test").call("rooms/current"))!!.code

    fun player(preferencesName: String) = RoomApi(preferences(preferencesName).also {
        it.edit().putString("endpoint", service!!.address).commit()
    })

    /** A second player through the app's own RoomApi, with its own preferences. */
    inner class Guest(val name: String, join: String? = null, member: Boolean = false) {
        val api = player(name)

        init {
            api.call("register", body("username" to name, "password" to "password1"))
            if (member) api.call("test-membership", body("enabled" to true))
            join?.let { api.call("rooms/$it/join", body()) }
        }

        fun room() = RoomState.from(api.call("rooms/current"))!!

        fun act(action: String, vararg fields: Pair<String, Any>) = room().let { room ->
            RoomState.from(api.call("rooms/${room.code}/$action", body("revision" to room.revision, *fields)))
        }
    }

    fun body(vararg fields: Pair<String, Any>) = JSONObject(fields.toMap())
}
