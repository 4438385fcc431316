/*
 * Runs a flying chess room client as a single Activity. It rebuilds its whole view tree through
 * render whenever state changes. Network work runs on one background thread: user actions go
 * through operation, guarded by busy, and polling goes through refreshRoom every 850 ms while in
 * the foreground, guarded by polling. Both post their results to the main thread, where applyRoom
 * reconciles tasks, landing keys, the task popup and the movement animation before rendering. A
 * landing key makes each task landing open its popup only once. Its countdown survives closing the
 * popup and a language redraw.
 */
package cn.norlevik.roomtest

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.ceil
import kotlin.math.max
import org.json.JSONObject

/**
 * Keeps every piece of UI and session state as fields touched only on the main thread; the worker
 * thread only runs network calls and hands results back through handler.
 */
class MainActivity : Activity() {
    /**
     * Selects what render, toolbar and onBackPressed show; ROOM is entered by applyRoom rather
     * than by go.
     */
    enum class Page { OPENING, AUTH, HOME, CREATE, JOIN, ROOM }

    /**
     * Mode of the sign-in screen; it decides which fields authScreen builds and which request
     * flags AuthSubmit receives.
     */
    enum class Auth { LOGIN, REGISTER, RECOVER }

    /**
     * Every callback that changes state runs on this main-thread handler, including results posted
     * back from the executor.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread runs jobs in submission order, so a poll and a command never run
     * their network calls at the same time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    lateinit var api: RoomApi
    private lateinit var preferences: SharedPreferences
    private lateinit var languages: AppLanguages
    private lateinit var assetsForBoard: BoardAssets

    /**
     * Starts at OPENING, where render only shows a connecting label until openService decides the
     * real page.
     */
    private var page = Page.OPENING
    var auth = Auth.LOGIN
    /**
     * Input drafts keyed by field name; render recreates every EditText, and remember refills them
     * from here so typing survives redraws.
     */
    val drafts = linkedMapOf<String, String>()
    /**
     * An empty name counts as signed out; showSettings uses it to hide account actions.
     */
    var username = ""
    /**
     * Membership end time in epoch milliseconds; 0 means no membership, because isMember compares
     * it with the wall clock.
     */
    private var memberUntil = 0L
    var testMembership = false
    /**
     * This expression evaluates to true, so the invite field appears on registration until the
     * health reply replaces the flag.
     */
    var inviteRequired = "https://chess.example".startsWith("https://")
    /**
     * Mode and scene chosen on the home and create screens; both strings are sent as-is in the
     * create request.
     */
    private var selectedMode = "beginner"
    private var selectedScene = "together"

    /**
     * Last room state applied; null whenever the user is outside a room.
     */
    private var room: RoomState? = null
    /**
     * Task texts keyed by board cell; after the cell limit drops, only cells up to that limit are
     * kept.
     */
    private var tasks: Map<Int, Task> = emptyMap()
    /**
     * taskKey of the room state the tasks were fetched for; loadTasks skips fetching while the
     * room still reports this key.
     */
    var tasksKey: String? = null
    /**
     * True while an operation is in flight; it blocks further operations and makes polls skip or
     * drop their results.
     */
    private var busy = false
    /**
     * Set by onStart and cleared by onStop; it ends the poll loop and stops popups from opening
     * automatically.
     */
    private var foreground = false
    /**
     * True while a poll request is running, so at most one poll is queued at a time.
     */
    private var polling = false
    /**
     * Warning label from the latest render; operation and showError write into it, so it must be
     * replaced on every render.
     */
    private var banner: TextView? = null
    /**
     * Die image and board from the latest render; animate drives these views, so they must belong
     * to the current tree.
     */
    private var stageDice: ImageView? = null
    private var board: ChessBoard? = null
    /**
     * While true, task popups are held back, the status reads as moving, and the turn controls are
     * disabled.
     */
    private var animating = false
    /**
     * Each animation start or cancellation raises this counter; posted animation steps compare
     * their captured value with it and do nothing when it no longer matches.
     */
    private var animationSerial = 0
    /**
     * Landing key for which a popup has already been shown, so closing it does not make
     * maybeOpenTask reopen it for the same landing.
     */
    private var noticedLanding: String? = null

    /**
     * Only the task popup is stored here; the AlertDialogs built elsewhere are not tracked.
     */
    private var dialog: Dialog? = null
    /**
     * Landing key of the popup on screen, or null; applyRoom dismisses the popup once the room's
     * landing differs from it.
     */
    private var popupLanding: String? = null
    /**
     * Landing key that the timer values belong to; openTask resets the timer only when a different
     * landing opens.
     */
    private var countdownLanding: String? = null
    /**
     * Full countdown length in milliseconds, taken from the task's seconds.
     */
    private var timerDuration = 0L
    private var timerRemaining = 0L
    /**
     * Elapsed-realtime instant at which the countdown reaches zero; non-null means the clock is
     * running.
     */
    private var deadline: Long? = null
    /**
     * State of the timer switch; it persists across reopening the popup for the same landing.
     */
    private var timerOn = false
    private var timerToggle: TextView? = null
    private var timerLabel: TextView? = null
    /**
     * Set after a failed poll; it shows the warning and disables room controls until a later
     * request succeeds.
     */
    private var disconnected = false

    /**
     * Self-rescheduling poll: it keeps posting itself every 850 ms while in the foreground, and
     * only starts a refresh when in a room with nothing in flight.
     */
    private val poll = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop; onStop also removes any pending copy.
            if (!foreground) return
            if (room != null && !busy && !polling) refreshRoom()
            handler.postDelayed(this, 850)
        }
    }

    /**
     * Recomputes the remaining time from the fixed deadline on each run instead of subtracting 150
     * ms, so late runs do not drift. Example: deadline 10 000 ms ahead, next run at +160 ms gives
     * 9 840 ms.
     */
    private val tick = object : Runnable {
        override fun run() {
            // A cleared deadline means the clock was paused or stopped, so the loop ends here.
            val end = deadline ?: return
            timerRemaining = max(0L, end - SystemClock.elapsedRealtime())
            // Reaching zero clears the deadline, which stops reposting and makes showTime show
            // that time is up.
            if (timerRemaining == 0L) deadline = null
            showTime()
            if (deadline != null) handler.postDelayed(this, 150)
        }
    }

    /**
     * Order matters: preferences must exist before languages and api are built from them, and
     * languages before render, since every label goes through text.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = getSharedPreferences("room-test", MODE_PRIVATE)
        languages = AppLanguages(this, preferences)
        api = RoomApi(preferences)
        assetsForBoard = BoardAssets(this)
        render()
        openService()
    }

    /**
     * Restarts polling at once and posts a check for a pending landing, so a landing that arrived
     * while the Activity was stopped opens once it is visible.
     */
    override fun onStart() {
        super.onStart()
        foreground = true
        handler.post(poll)
        handler.post { maybeOpenTask() }
    }

    /**
     * Stopping the clock here pauses it; the remaining time is kept for when the popup is shown
     * again.
     */
    override fun onStop() {
        foreground = false
        handler.removeCallbacks(poll)
        stopClock()
        super.onStop()
    }

    /**
     * The lateinit check covers a configuration change arriving before onCreate has set up
     * languages.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (::languages.isInitialized) {
            languages.refresh()
            redrawLanguage()
        }
    }

    /**
     * shutdownNow interrupts the worker; any result already posted is dropped by the isDestroyed
     * checks.
     */
    override fun onDestroy() {
        dialog?.dismiss()
        executor.shutdownNow()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // In a room, back asks before leaving; the create and join screens return home; the
        // register and recover forms fall back to the sign-in form.
        when (page) {
            Page.ROOM -> confirmLeave()
            Page.CREATE, Page.JOIN -> go(Page.HOME)
            Page.AUTH -> if (auth == Auth.LOGIN) super.onBackPressed() else switchAuth(Auth.LOGIN)
            else -> super.onBackPressed()
        }
    }

    /**
     * Every visible string goes through the selected language, with format arguments passed on.
     */
    fun text(id: Int, vararg args: Any): String = languages.text(id, *args)
    /**
     * Non-CJK languages get smaller font sizes in the toolbar, status and task text.
     */
    private fun latinText() = !languages.active.cjk

    private fun appName() = text(R.string.ui_flying_chess)

    /**
     * Any mode other than four or advanced is named as the beginner board.
     */
    private fun modeName(mode: String) = when (mode) {
        "four" -> text(R.string.ui_four_players)
        "advanced" -> text(R.string.ui_two_advanced)
        else -> text(R.string.ui_two_beginner)
    }

    private fun sceneName(scene: String) = when (scene) {
        "remote" -> text(R.string.ui_remote)
        else -> text(R.string.ui_together)
    }

    /**
     * getOrNull makes an empty seat or an out-of-range index fall back to a one-based label, so
     * seat 2 shows as seat 3.
     */
    private fun seatName(state: RoomState, seat: Int) =
        state.seats.getOrNull(seat)?.name ?: text(R.string.ui_seat_value, seat + 1)

    /**
     * Builds a JSON body from pairs; with a repeated key, toMap keeps the last value.
     */
    fun body(vararg fields: Pair<String, Any>) = JSONObject(fields.toMap())

    private fun isMember() = memberUntil > System.currentTimeMillis()

    /**
     * A reply without a user object clears the name and sets the membership end to 0, which the
     * rest of the screen treats as signed out.
     */
    fun setUser(reply: JSONObject) {
        val profile = reply.objectOrNull("user")
        username = profile?.getString("username").orEmpty()
        memberUntil = profile?.getLong("memberUntil") ?: 0L
    }

    fun go(next: Page) {
        page = next
        render()
    }

    /**
     * A blank endpoint skips the network entirely and opens the address dialog over the sign-in
     * page.
     */
    fun openService() {
        if (api.endpoint.isBlank()) {
            go(Page.AUTH)
            endpointDialog()
            return
        }
        // Runs health, then the account, then the current room, all in one worker job; any failure
        // lands on the sign-in page with its message.
        operation({
            val health = api.call("health")
            val account = api.call("me")
            // The current room is only requested for a signed-in account; otherwise the triple
            // carries null and the user goes to sign in.
            val current = if (account.objectOrNull("user") != null) api.call("rooms/current") else null
            Triple(health, account, current)
        }, {
            go(Page.AUTH)
            showError(it)
        }) { (health, account, current) ->
            testMembership = health.getBoolean("testMembership")
            inviteRequired = health.getBoolean("inviteRequired")
            setUser(account)
            if (current == null) {
                go(Page.AUTH)
            } else {
                // applyRoom handles a reply with no room by sending the user home.
                applyRoom(RoomState.from(current))
            }
        }
    }

    /**
     * Runs work on the worker and delivers the result on the main thread. Only one operation may
     * be in flight; done or onError runs after busy is cleared.
     */
    internal fun <T> operation(
        work: () -> T,
        onError: (String) -> Unit = ::showError,
        done: (T) -> Unit
    ) {
        // A second request while one is running is dropped silently, so a double tap sends a
        // single request.
        if (busy) return
        busy = true
        banner?.let {
            it.text = text(R.string.ui_connecting)
            it.visibility = View.VISIBLE
        }
        executor.execute {
            val result = runCatching { work() }
            handler.post {
                // Results arriving after the Activity is destroyed are ignored.
                if (isDestroyed) return@post
                // Cleared before the callbacks, so done may start a follow-up operation.
                busy = false
                result.onSuccess {
                    disconnected = false
                    banner?.visibility = View.GONE
                    done(it)
                }.onFailure { error ->
                    val code = (error as? ApiError)?.code ?: "service_unavailable"
                    // A lost session inside a room drops the room and the user name before the
                    // error is shown on the sign-in page.
                    if (code == "login_required" && page == Page.ROOM) {
                        clearRoom()
                        username = ""
                        go(Page.AUTH)
                    }
                    onError(code)
                    // After a stale-revision rejection, the room is fetched again so the screen
                    // catches up.
                    if (code == "room_changed") refreshRoom()
                }
            }
        }
    }

    /**
     * Poll path that reads the current room and, when needed, its tasks in one worker job.
     * priorKey is read on the main thread before the hop, since tasksKey is only changed there.
     */
    private fun refreshRoom() {
        if (busy || polling) return
        polling = true
        val priorKey = tasksKey
        executor.execute {
            val reply = runCatching {
                val current = RoomState.from(api.call("rooms/current"))
                current to loadTasks(current, priorKey)
            }
            handler.post {
                if (isDestroyed) return@post
                polling = false
                // A poll result is discarded if an operation started meanwhile, since that reply
                // is newer, or if the user left the room page.
                if (busy || page != Page.ROOM) return@post
                reply.onSuccess { (current, update) ->
                    val recovered = disconnected
                    disconnected = false
                    // Reapplies only when something changed, new tasks arrived, or the connection
                    // just recovered, which needs a redraw to hide the warning.
                    if (current != room || update != null || recovered) applyRoom(current, update)
                }.onFailure { error ->
                    val apiError = error as? ApiError
                    // Losing the session during a poll signs the user out, exactly as operation
                    // does.
                    if (apiError?.code == "login_required") {
                        clearRoom()
                        username = ""
                        go(Page.AUTH)
                        showError("login_required")
                    } else if (!disconnected) {
                        disconnected = true
                        stopClock()
                        render()
                    }
                }
            }
        }
    }

    /**
     * Runs on the worker thread. It returns null when there is no game, the task key is unchanged,
     * or the room ended. Fetch errors also become null, so the room state is still applied. On
     * success it returns the cell limit the tasks were fetched for and the tasks by cell.
     */
    fun loadTasks(current: RoomState?, priorKey: String?): Pair<Int, Map<Int, Task>>? {
        if (current?.game == null || current.taskKey == priorKey || current.stage == "ended") return null
        return runCatching { api.tasks(current.code) }.getOrNull()
    }

    /**
     * Sends a room request and reloads tasks in the same worker job, so the new state and its
     * tasks reach applyRoom together.
     */
    fun roomRequest(path: String, payload: JSONObject) {
        val priorKey = tasksKey
        operation({
            val next = RoomState.from(api.call(path, payload))
            next to loadTasks(next, priorKey)
        }) { (next, update) -> applyRoom(next, update) }
    }

    /**
     * Posts an action for the current room with the room's revision attached; it does nothing when
     * there is no room.
     */
    private fun command(action: String, vararg extra: Pair<String, Any>) {
        val current = room ?: return
        roomRequest(
            "rooms/${current.code}/$action",
            body("revision" to current.revision, *extra)
        )
    }

    /**
     * Dismissing the popup runs its listener, which stops the clock and clears popupLanding;
     * cancelMovement makes pending animation steps do nothing.
     */
    fun clearRoom() {
        room = null
        tasks = emptyMap()
        tasksKey = null
        noticedLanding = null
        dialog?.dismiss()
        cancelMovement()
    }

    // Key of the task landing in play: room, turn, player, cell and roll.
    private fun landing(state: RoomState?): String? {
        val game = state?.game ?: return null
        // Only a playing room in its task phase has a landing. Example: room 123456, turn 7, seat
        // 1 on cell 23 after rolling 5 gives 123456:7:1:23:5.
        if (state.stage != "playing" || game.phase != "task") return null
        return "${state.code}:${game.turn}:${game.current}:${game.positions[game.current]}:${game.lastRoll}"
    }

    /**
     * Brings a new room state on screen. It drops or trims tasks as needed, closes a popup whose
     * landing is gone, then either animates a fresh move or renders and offers the task.
     */
    fun applyRoom(next: RoomState?, update: Pair<Int, Map<Int, Task>>? = null) {
        val previous = room
        if (next == null) {
            clearRoom()
            go(Page.HOME)
            return
        }
        // Tasks belong to one room and one game, so a different room code or no game discards
        // them.
        if (next.code != previous?.code || next.game == null) {
            tasks = emptyMap()
            tasksKey = null
        }
        when {
            // Tasks are accepted only when fetched for the current cell limit. Example: tasks
            // fetched at limit 10 while the room now allows 50 are ignored, and the unchanged key
            // makes the next poll fetch again.
            update != null && update.first == next.cellLimit -> {
                tasksKey = next.taskKey
                tasks = update.second
            }
            // When the limit falls, for example from 50 to 10, only cells 1 to 10 are kept, and
            // the key is cleared so a fresh list is fetched.
            next.cellLimit < (previous?.cellLimit ?: 0) -> {
                tasks = tasks.filterKeys { it <= next.cellLimit }
                tasksKey = null
            }
        }
        val nextLanding = landing(next)
        val landedCell = next.game?.let { it.positions[it.current] }
        // The popup closes when the landing changed, the player is no longer on a cell, or the
        // cell is now beyond the limit.
        if (popupLanding != null &&
            (popupLanding != nextLanding || landedCell == null || landedCell > next.cellLimit)
        ) {
            dialog?.dismiss()
        }
        // Any change of landing stops a running animation before the new state is drawn.
        if (nextLanding != landing(previous)) cancelMovement()
        room = next
        // The page is set directly because render runs below in both branches.
        page = Page.ROOM
        val game = next.game
        val previousGame = previous?.game
        // Animation plays only for a roll seen in this same room: the previous phase was roll, the
        // new phase is task, and a trail exists.
        val newMove = next.code == previous?.code &&
            previousGame?.phase == "roll" &&
            game?.phase == "task" &&
            game.trail.isNotEmpty()
        // Render comes first so board and stageDice point at the new views that animate moves.
        if (newMove && game != null) {
            animating = true
            render()
            animate(game)
        } else {
            render()
            maybeOpenTask()
        }
    }

    /**
     * Raising the serial does not remove posted steps; they stay queued but do nothing when they
     * run.
     */
    private fun cancelMovement() {
        animationSerial += 1
        animating = false
    }

    /**
     * Shakes the die for 120 ms and settles it over 110 ms. Trail cell i is shown at 230 + 85·i
     * ms, and the task is offered at 270 + 85·n ms. Example: four cells appear at 230, 315, 400
     * and 485 ms, with the finish at 610 ms.
     */
    private fun animate(game: GameState) {
        val serial = ++animationSerial
        // The piece starts from rollStart, or from the first trail cell when that is missing, with
        // an empty path drawn.
        board?.showMovement(game.rollStart ?: game.trail.first(), emptyList())
        stageDice?.animate()
            ?.rotation(26f)
            ?.setDuration(120)
            ?.withEndAction {
                stageDice?.animate()?.rotation(0f)?.setDuration(110)?.start()
            }
            ?.start()
        game.trail.forEachIndexed { index, cell ->
            handler.postDelayed({
                // Each step shows the path walked so far, the first index + 1 cells of the trail.
                if (animationSerial == serial) board?.showMovement(cell, game.trail.take(index + 1))
            }, 230L + index * 85L)
        }
        handler.postDelayed({
            if (animationSerial == serial) {
                animating = false
                render()
                maybeOpenTask()
            }
        }, 270L + game.trail.size * 85L)
    }

    fun hideKeyboard() {
        val keyboard = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        currentFocus?.clearFocus()
    }

    /**
     * Rebuilds the whole view tree for the current page, replacing banner, board and stageDice.
     * The root takes focus so the first input does not get it after a redraw.
     */
    fun render() {
        val root = column(this).apply {
            setBackgroundColor(PAPER)
            isFocusableInTouchMode = true
        }
        val title = when (page) {
            Page.ROOM -> if (room?.four == true) {
                text(R.string.ui_four_player_flying_chess)
            } else {
                text(R.string.ui_two_player_flying_chess)
            }
            Page.CREATE -> text(R.string.ui_create_room)
            Page.JOIN -> text(R.string.ui_join_room)
            else -> appName()
        }
        root.stack(toolbar(title))
        // The warning line doubles as the banner: it shows the lost-connection text when
        // disconnected, and operation and showError write into it.
        val warning = label(
            if (disconnected) text(R.string.ui_connection_lost_reconnecting) else "",
            13,
            ACTION
        ).apply {
            pad(this, 18, 0)
            visibility = if (disconnected) View.VISIBLE else View.GONE
        }
        banner = warning
        root.stack(warning)
        val content = column(this).apply {
            // Play uses tighter top and side padding to leave room for the board.
            val top = if (room?.stage == "playing") 12 else 18
            val bottom = if (room?.stage == "playing") 12 else 20
            pad(this, top, bottom, bottom = 14)
        }
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            clipToPadding = false
            addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Weight 1 with zero height lets the scroll area fill the space between the toolbar and
        // the footer.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val footer = column(this).apply { pad(this, 18, 7, bottom = 10) }
        when (page) {
            Page.OPENING -> content.stack(label(text(R.string.ui_connecting_to_rooms)))
            Page.HOME -> homeScreen(content, footer)
            Page.CREATE -> createScreen(content)
            Page.JOIN -> joinScreen(content)
            Page.AUTH -> authScreen(content)
            Page.ROOM -> room?.let { showRoom(content, footer, it) }
        }
        // The footer is attached only when the screen added something to it.
        if (footer.childCount > 0) root.stack(footer)
        setContentView(root)
        root.requestFocus()
    }

    /**
     * The back arrow appears only on the room, join and create pages; without it, the title gets
     * its own side padding.
     */
    private fun toolbar(title: String) = row(this).apply {
        setBackgroundColor(ACTION)
        minimumHeight = dp(54)
        if (page == Page.ROOM || page == Page.JOIN || page == Page.CREATE) {
            val back = label("‹", 32, Color.WHITE).apply {
                gravity = Gravity.CENTER
                contentDescription = text(R.string.ui_back)
                setOnClickListener { onBackPressed() }
                isFocusable = true
            }
            addView(back, LinearLayout.LayoutParams(dp(48), dp(54)))
        }
        label(title, if (latinText()) 19 else 22, Color.WHITE, true).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            if (page != Page.ROOM && page != Page.JOIN && page != Page.CREATE) pad(this, 18, 0)
            addView(this, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        val languageButton = label(languages.active.shortName, 13, Color.WHITE, true).apply {
            gravity = Gravity.CENTER
            contentDescription = "${text(R.string.ui_display_language)} · Language"
            isFocusable = true
            setOnClickListener { languageDialog() }
        }
        addView(languageButton, LinearLayout.LayoutParams(dp(44), dp(54)))
        val settings = label("⋯", 26, Color.WHITE).apply {
            gravity = Gravity.CENTER
            contentDescription = text(R.string.ui_settings)
            isFocusable = true
            setOnClickListener { showSettings() }
        }
        addView(settings, LinearLayout.LayoutParams(dp(48), dp(54)))
    }

    private fun LinearLayout.heading(title: String, note: String = "") {
        stack(label(title, 27, INK, true))
        if (note.isNotEmpty()) stack(label(note, 14, MUTED), 4)
    }

    private fun TextView.centered() = apply { gravity = Gravity.CENTER }

    /**
     * Refills the field from drafts, then records every edit under the key; fields built with the
     * same key share one draft.
     */
    private fun EditText.remember(key: String) {
        drafts[key]?.let { setText(it) }
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                drafts[key] = value?.toString().orEmpty()
            }
            override fun afterTextChanged(value: Editable?) = Unit
        })
    }

    private fun switchAuth(next: Auth) {
        hideKeyboard()
        auth = next
        render()
    }

    /**
     * Builds the form for the current mode: a recovery code only when recovering, and an invite
     * code only when registering with invites required. Absent fields are passed to AuthSubmit as
     * null.
     */
    private fun authScreen(root: LinearLayout) {
        val register = auth == Auth.REGISTER
        val recover = auth == Auth.RECOVER
        root.heading(
            when (auth) {
                Auth.LOGIN -> text(R.string.ui_sign_in)
                Auth.REGISTER -> text(R.string.ui_create_an_account)
                Auth.RECOVER -> text(R.string.ui_reset_your_password)
            },
            text(R.string.ui_use_your_own_account_to_join_friends)
        )
        val name = input(
            text(R.string.ui_username),
            text(R.string.ui_username),
            InputType.TYPE_CLASS_TEXT,
            maxLength = 20
        ).apply { remember("username") }
        val password = input(
            text(R.string.ui_password),
            text(if (recover) R.string.ui_new_password_8_characters else R.string.ui_password_8_characters),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            maxLength = 72
        ).apply { remember("password") }
        root.stack(name, 20)
        root.stack(password, 10)
        val recovery = if (recover) {
            input(
                text(R.string.ui_recovery_code),
                text(R.string.ui_account_recovery_code),
                InputType.TYPE_CLASS_TEXT,
                maxLength = 48
            ).apply { remember("recovery") }
        } else null
        recovery?.let { root.stack(it, 10) }
        val invite = if (register && inviteRequired) {
            input(
                text(R.string.ui_test_invite_code),
                text(R.string.ui_test_invite_code),
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                maxLength = 64
            ).apply { remember("invite") }
        } else null
        invite?.let { root.stack(it, 10) }
        val action = when (auth) {
            Auth.LOGIN -> text(R.string.ui_sign_in)
            Auth.REGISTER -> text(R.string.ui_register_and_sign_in)
            Auth.RECOVER -> text(R.string.ui_reset_and_sign_in)
        }
        root.stack(control(action, onClick = AuthSubmit(register, recover, this, name, password, invite, recovery)), 16)
        if (auth == Auth.LOGIN) {
            root.stack(row(this).apply {
                weight(control(text(R.string.ui_register), dark = false, onClick = { switchAuth(Auth.REGISTER) }))
                weight(control(text(R.string.ui_forgot_password), dark = false, onClick = { switchAuth(Auth.RECOVER) }), 8)
            }, 10)
        } else {
            root.stack(control(text(R.string.ui_back_to_sign_in), dark = false, onClick = { switchAuth(Auth.LOGIN) }), 10)
        }
    }

    /**
     * The code is selectable so the user can copy it.
     */
    fun recoveryDialog(code: String) {
        AlertDialog.Builder(this)
            .setTitle(text(R.string.ui_recovery_code))
            .setView(column(this).apply {
                pad(this, 22, 8, bottom = 14)
                stack(label(text(R.string.ui_save_this_code_to_reset_a_forgotten_password)))
                stack(label(code, 17, INK, true).apply { setTextIsSelectable(true) }, 8)
            })
            .setPositiveButton(text(R.string.ui_done), null)
            .show()
    }

    /**
     * Each mode card marks itself when selected, and tapping one stores the mode and redraws.
     */
    private fun homeScreen(root: LinearLayout, footer: LinearLayout) {
        root.heading(
            text(R.string.ui_choose_a_board_and_invite_friends),
            text(R.string.ui_signed_in_value, username)
        )
        listOf(
            "beginner" to text(R.string.ui_2_players_50_spaces_first_10_free),
            "advanced" to text(R.string.ui_2_players_50_spaces_members_only),
            "four" to text(R.string.ui_4_players_3_rings_100_spaces_members_only)
        ).forEach { (mode, description) ->
            val selected = selectedMode == mode
            val choice = column(this).apply {
                background = round(
                    if (selected) ROSE else SURFACE,
                    radius = 14,
                    stroke = if (selected) ACTION else LINE
                )
                isFocusable = true
                setSelected(selected)
                setOnClickListener {
                    selectedMode = mode
                    render()
                }
                pad(this, 15, 12)
                stack(label(modeName(mode), 19, if (selected) ACTION else INK, true))
                stack(label(description, 13, MUTED), 2)
            }
            root.stack(choice, 11)
        }
        footer.stack(control(text(R.string.ui_create_room), onClick = { go(Page.CREATE) }))
        footer.stack(control(text(R.string.ui_join_room), dark = false, onClick = { go(Page.JOIN) }), 8)
    }

    /**
     * Scene buttons redraw on change. Boards other than beginner require the user's own membership
     * before the create button appears.
     */
    private fun createScreen(root: LinearLayout) {
        root.heading(
            modeName(selectedMode),
            text(R.string.ui_choose_how_to_play_then_share_your_room_code)
        )
        root.stack(row(this).apply {
            listOf("together", "remote").forEachIndexed { index, scene ->
                val option = control(sceneName(scene), selectedScene == scene) {
                    selectedScene = scene
                    render()
                }
                weight(option, if (index == 0) 0 else 8)
            }
        }, 20)
        if (selectedScene == "remote") {
            root.stack(
                label(text(R.string.ui_remote_games_sync_moves_and_use_the_original_board_tasks), 13, MUTED),
                9
            )
        }
        if (selectedMode != "beginner" && !isMember()) {
            root.stack(label(text(R.string.ui_everyone_needs_their_own_membership_for_this_board), 14, MUTED), 16)
            root.stack(control(text(R.string.ui_membership), onClick = ::membershipDialog), 8)
        } else {
            root.stack(control(text(R.string.ui_create_this_room), onClick = {
                roomRequest("rooms", body("mode" to selectedMode, "scene" to selectedScene))
            }), 18)
        }
    }

    /**
     * The room code field accepts digits only, at most six.
     */
    private fun joinScreen(root: LinearLayout) {
        root.heading(
            text(R.string.ui_enter_your_friend_s_room_code),
            text(R.string.ui_use_the_six_digit_code)
        )
        val code = input(
            text(R.string.ui_room_code),
            "000000",
            InputType.TYPE_CLASS_NUMBER,
            maxLength = 6
        ).apply { remember("joinCode") }
        root.stack(code, 20)
        root.stack(
            control(
                text(R.string.ui_join_this_room),
                onClick = JoinSubmit(code, this)
            ),
            14
        )
    }

    /**
     * Builds the menu from the current state. Membership and rules need a signed-in user, rules
     * also need a room, and resume, sign out and the server address appear only outside a room. A
     * picked index maps back to its action.
     */
    private fun showSettings() {
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        actions += text(R.string.ui_display_language) to ::languageDialog
        if (username.isNotEmpty()) {
            actions += text(R.string.ui_membership) to ::membershipDialog
            if (room != null) actions += text(R.string.ui_rules) to ::rulesDialog
            if (room == null) {
                actions += text(R.string.ui_resume_my_room) to {
                    operation(ShowSettingsRoomLoad(this), done = ShowSettingsRoomApply(this))
                }
                actions += text(R.string.ui_sign_out) to { operation(LogoutCall(this), done = LogoutApply(this)) }
            }
        }
        if (room == null) actions += text(R.string.ui_test_server_address) to ::endpointDialog
        AlertDialog.Builder(this)
            .setItems(actions.map { it.first }.toTypedArray()) { _, picked ->
                actions[picked].second()
            }
            .show()
    }

    /**
     * Index 0 is following the system; the rest are the app languages in their declared order, and
     * the current selection is checked.
     */
    fun languageDialog() {
        hideKeyboard()
        val options = listOf("system") + AppLanguage.entries.map { it.code }
        val names = listOf(text(R.string.ui_follow_system)) + AppLanguage.entries.map { it.nativeName }
        AlertDialog.Builder(this)
            .setTitle("${text(R.string.ui_display_language)} · Language")
            .setSingleChoiceItems(names.toTypedArray(), options.indexOf(languages.selection())) { choice, picked ->
                choice.dismiss()
                // Selecting redraws the screen with the new language without recreating the
                // Activity.
                languages.select(options[picked])
                redrawLanguage()
            }
            .show()
    }

    /**
     * Redraws in the new language and reopens the task popup if one was showing, unless a move is
     * still animating.
     */
    private fun redrawLanguage() {
        // Both values are read before dismiss. The saved deadline then restarts ticking in the
        // recreated popup, which keeps the same countdown because countdownLanding is unchanged.
        val reopen = dialog?.isShowing == true
        val saved = deadline
        dialog?.dismiss()
        render()
        if (!reopen || animating) return
        room?.let { openTask(it) }
        if (saved != null && dialog?.isShowing == true) {
            deadline = saved
            handler.post(tick)
        }
    }

    /**
     * Prefills the current address. The Connect click is replaced after the dialog shows, so a tap
     * while busy leaves the dialog open instead of closing it.
     */
    fun endpointDialog() {
        val address = input(
            text(R.string.ui_server_address),
            "https://…",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
            api.endpoint,
            maxLength = 200
        )
        val panel = column(this).apply {
            pad(this, 18, 12)
            stack(address)
        }
        val sheet = AlertDialog.Builder(this)
            .setTitle(text(R.string.ui_room_test_server))
            .setView(panel)
            .setNegativeButton(text(R.string.ui_cancel), null)
            .setPositiveButton(text(R.string.ui_connect), null)
            .create()
        sheet.setOnShowListener {
            sheet.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The value is read before dismiss, while the field is still attached.
                val value = address.text.toString()
                if (busy) return@setOnClickListener
                sheet.dismiss()
                // Once the address is accepted, the session is dropped and the service is probed again.
                operation(EndpointConfigure(this, value), done = EndpointReset(this))
            }
        }
        sheet.show()
    }

    /**
     * The free test membership button appears only when the server offers it and the user has no
     * membership yet.
     */
    fun membershipDialog() {
        val active = isMember()
        val sheet = AlertDialog.Builder(this)
            .setTitle(text(R.string.ui_membership))
            .setMessage(
                if (active) {
                    text(R.string.ui_you_are_a_member_other_players_need_their_own_membership)
                } else {
                    text(R.string.ui_each_player_needs_membership_for_full_beginner_advanced_and_four_player_game)
                }
            )
            .setNegativeButton(text(R.string.ui_close), null)
        if (testMembership && !active) {
            sheet.setPositiveButton(text(R.string.ui_get_test_membership_free)) { _, _ ->
                operation(MembershipEnable(this), done = MembershipApply(this))
            }
        }
        sheet.show()
    }

    fun rulesDialog() {
        val message = if (room?.four == true) {
            text(R.string.ui_everyone_rolls_for_order_the_highest_goes_first_move_by_the_die_result_the_o)
        } else {
            text(R.string.ui_both_players_roll_the_higher_roll_chooses_first_or_second_move_by_the_die_re)
        }
        AlertDialog.Builder(this)
            .setTitle(text(R.string.ui_rules))
            .setMessage(message)
            .setPositiveButton(text(R.string.ui_close), null)
            .show()
    }

    /**
     * Chooses the room screen by stage; an unknown stage leaves both areas empty.
     */
    private fun showRoom(root: LinearLayout, footer: LinearLayout, state: RoomState) {
        when (state.stage) {
            "lobby" -> showLobby(root, footer, state)
            "order" -> showOrder(root, footer, state)
            "playing" -> showGame(root, footer, state)
            "finished", "ended" -> showResult(root, footer, state)
        }
    }

    /**
     * Round numbered badge in the seat's color; seat 4 uses dark text. A radius of half the size
     * plus one makes it a circle.
     */
    private fun badge(seat: Int, size: Int = 31) = label((seat + 1).toString(), 14, if (seat == 3) Color.rgb(55, 37, 9) else Color.WHITE, true).centered().apply {
        background = round(SEAT_COLORS[seat], radius = size / 2 + 1)
        setWidth(dp(size)); setHeight(dp(size))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Shows the code in groups of three (123456 becomes 123 456) with a copy button. Seats follow
     * in rows of two, with the user's own seat outlined.
     */
    private fun showLobby(root: LinearLayout, footer: LinearLayout, state: RoomState) {
        root.stack(row(this).apply {
            background = round(ROSE, radius = 14)
            pad(this, 14, 11)
            weight(column(this@MainActivity).apply {
                stack(label(text(R.string.ui_room_code), 13, MUTED))
                stack(label(state.code.chunked(3).joinToString(" "), 32, INK, true).apply {
                    setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
                    contentDescription = text(R.string.ui_room_code_value, state.code)
                })
            })
            addView(control(text(R.string.ui_copy_code), dark = false) {
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("Room code", state.code))
                Toast.makeText(this@MainActivity, text(R.string.ui_room_code_copied), Toast.LENGTH_SHORT).show()
            })
        })
        val filled = state.seats.count { it != null }
        val full = filled == state.seats.size
        root.stack(label("${modeName(state.mode)} · ${sceneName(state.scene)}  ·  $filled/${state.seats.size}", 17, INK, true), 19)
        // Seats are paired by index, so four seats give two rows, and the second card in a row
        // gets an 8 dp gap.
        state.seats.indices.chunked(2).forEach { pairIndexes ->
            root.stack(row(this).apply {
                pairIndexes.forEach { index ->
                    val seat = state.seats[index]
                    weight(row(this@MainActivity).apply {
                        background = round(SURFACE, radius = 12, stroke = if (index == state.me) ACTION else LINE)
                        pad(this, 8, 8)
                        addView(badge(index), LinearLayout.LayoutParams(dp(30), dp(30)))
                        weight(column(this@MainActivity).apply {
                            pad(this, 7, 0, 1, 0)
                            stack(label(seat?.name ?: text(R.string.ui_open_seat), 14, INK, true).apply {
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                            })
                            val tags = seat?.let {
                                listOfNotNull(
                                    when {
                                        index == state.host -> text(R.string.ui_host)
                                        index == state.me -> text(R.string.ui_you)
                                        else -> null
                                    },
                                    if (it.member) text(R.string.ui_member) else text(R.string.ui_free),
                                    if (it.ready) text(R.string.ui_ready) else text(R.string.ui_not_ready)
                                ).joinToString(" · ")
                            } ?: text(R.string.ui_empty)
                            stack(label(tags, 11, MUTED))
                        })
                    }, if (index % 2 == 0) 0 else 8)
                }
            }, 8)
        }
        // In four-player rooms, seat 1 picks a partner from seats 2 to 4; only the host can change
        // it, and only while connected.
        if (state.four) {
            root.stack(label(text(R.string.ui_seat_1_s_partner), 15, INK, true), 16)
            root.stack(row(this).apply {
                for (seat in 1..3) {
                    val partner = control(seatName(state, seat), state.partner == seat, state.me == state.host && !disconnected) {
                        command("partner", "seat" to seat)
                    }
                    weight(partner, if (seat == 1) 0 else 6)
                }
            }, 6)
        }
        // The hint order matters: an unfilled room comes first, then a cell limit of 0
        // (memberships missing), then 10 (free preview), and otherwise the host may start.
        root.stack(label(
            when {
                !full -> text(R.string.ui_share_the_room_code_and_wait_for_friends)
                state.cellLimit == 0 -> text(R.string.ui_each_player_needs_test_membership_before_you_can_start)
                state.cellLimit == 10 -> text(R.string.ui_the_first_10_spaces_are_free_full_play_requires_membership_for_all)
                else -> text(R.string.ui_the_host_can_start_once_everyone_is_ready)
            },
            13,
            MUTED
        ), 14)
        if (!isMember()) root.stack(control(text(R.string.ui_membership), dark=false, onClick=::membershipDialog), 8)
        val ready = state.seats[state.me]?.ready == true
        // Start is offered only to the host, after the host is ready, and it stays disabled until
        // the room reports canStart.
        if (state.me == state.host && ready) {
            footer.stack(control(text(R.string.ui_start_game), enabled=state.canStart && !disconnected) { command("start") })
        }
        // One button toggles the user's ready flag and sends the opposite value; the 7 dp gap
        // applies only below a start button.
        footer.stack(control(if (ready) text(R.string.ui_cancel_ready) else text(R.string.ui_ready), !ready, !disconnected) { command("ready", "ready" to !ready) }, if (footer.childCount > 0) 7 else 0)
    }

    /**
     * Shows each seat's order roll, a tie notice while no winner exists, and one footer:
     * membership, the winner's first/second choice, a roll button, or a waiting note.
     */
    private fun showOrder(root: LinearLayout, footer: LinearLayout, state: RoomState) {
        root.heading(
            text(R.string.ui_roll_for_turn_order),
            if (state.four) {
                text(R.string.ui_roll_once_the_highest_goes_first)
            } else {
                text(R.string.ui_the_higher_roll_chooses_first_or_second)
            }
        )
        if (state.ties > 0 && state.orderWinner == null) root.stack(label(text(R.string.ui_the_highest_roll_tied_roll_again), 14, ACTION, true), 12)
        root.stack(row(this).apply {
            state.seats.indices.forEach { index ->
                weight(column(this@MainActivity).apply {
                    gravity = Gravity.CENTER
                    addView(badge(index), LinearLayout.LayoutParams(dp(31), dp(31)).apply { gravity = Gravity.CENTER_HORIZONTAL })
                    stack(label(state.dice[index]?.toString() ?: "—", 26, INK, true).centered(), 6)
                    stack(label(seatName(state, index), 13, MUTED).centered())
                })
            }
        }, 28)
        when {
            state.cellLimit == 0 -> footer.stack(control(text(R.string.ui_membership), dark=false, onClick=::membershipDialog))
            // Only the roll winner gets the choice of going first or second.
            state.orderWinner != null && state.orderWinner == state.me -> {
                footer.stack(control(text(R.string.ui_i_go_first), enabled=!disconnected) { command("order-first", "first" to true) })
                footer.stack(control(text(R.string.ui_i_go_second), dark=false, enabled=!disconnected) { command("order-first", "first" to false) }, 8)
            }
            // A missing die for the user's seat means they have not rolled for order yet.
            state.dice[state.me] == null -> footer.stack(control(text(R.string.ui_roll_for_order), enabled=!disconnected) { command("order-roll") })
            else -> {
                val waiting = state.orderWinner?.let { seatName(state, it) }
                footer.stack(label(
                    waiting?.let {
                        text(R.string.ui_waiting_for_value_to_choose, it)
                    } ?: text(R.string.ui_waiting_for_other_players_to_roll),
                    15,
                    MUTED,
                    true
                ).centered())
            }
        }
    }

    /**
     * Lays out the turn banner, one chip per seat with its cell, the board, the die and the turn
     * controls.
     */
    private fun showGame(root: LinearLayout, footer: LinearLayout, state: RoomState) {
        val game = checkNotNull(state.game)
        val current = game.current == state.me
        val activeName = seatName(state, game.current)
        // Animation takes priority over phase, so the status reads as moving until animate
        // finishes.
        val status = when {
            animating -> text(R.string.ui_moving)
            game.phase == "task" && current -> text(R.string.ui_complete_your_action)
            game.phase == "task" -> text(R.string.ui_value_s_action, activeName)
            current -> text(R.string.ui_your_turn)
            else -> text(R.string.ui_value_s_turn, activeName)
        }
        root.stack(row(this).apply {
            background = round(ROSE, radius = 10)
            gravity = Gravity.CENTER
            minimumHeight = dp(57)
            pad(this, 9, 3)
            addView(label(text(R.string.ui_turn_value, game.turn), 16, INK, true))
            addView(label(status, if (latinText()) 18 else 22, ACTION, true).apply {
                pad(this, 9, 0, 0, 0)
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        })
        root.stack(row(this).apply {
            game.positions.forEachIndexed { index, position ->
                weight(row(this@MainActivity).apply {
                    background = round(SURFACE, radius = 10, stroke = if (game.current == index) ACTION else LINE)
                    pad(this, 4, 4)
                    val avatarSize = if (state.four) 21 else 29
                    addView(badge(index, avatarSize), LinearLayout.LayoutParams(dp(avatarSize), dp(avatarSize)))
                    weight(column(this@MainActivity).apply {
                        pad(this, 4, 0, 0, 0)
                        stack(label(seatName(state, index), if (state.four) 10 else 13, INK, true).apply {
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                        })
                        stack(label(position.toString(), 13, ACTION, true).apply {
                            contentDescription = text(R.string.ui_seat_value_at_value, index + 1, position)
                        })
                    })
                }, if (index == 0) 0 else 4)
            }
        }, 9)
        // The new board is kept so animate can move pieces on it.
        val chess = assetsForBoard.board(this, state, tasks, languages).also { board = it }
        root.stack(chess, 13)
        root.stack(label(
            when {
                state.pendingDie != null -> text(R.string.ui_saved_roll_value_continue_once_everyone_is_a_member, state.pendingDie)
                game.phase == "task" && game.rollStart != null ->
                    text(R.string.ui_value_value, game.rollStart, game.positions[game.current])
                else -> text(R.string.ui_landing_action_opens_automatically)
            },
            13,
            MUTED
        ).centered(), 8)
        stageDice = ImageView(this).apply {
            // The die face prefers a saved pending roll, then the last roll, and shows 4 when
            // neither exists.
            setImageBitmap(assetsForBoard.bitmap("dice-${state.pendingDie ?: game.lastRoll ?: 4}"))
            contentDescription = text(R.string.ui_die_value, state.pendingDie ?: game.lastRoll ?: 4)
        }
        // Screens shorter than 790 dp get a 60 dp die instead of 76 dp.
        val diceSize = dp(if (resources.configuration.screenHeightDp < 790) 60 else 76)
        root.addView(stageDice, LinearLayout.LayoutParams(diceSize, diceSize).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = dp(6)
        })
        root.stack(label(
            if (game.lastRoll != null && game.phase == "task") {
                text(R.string.ui_rolled_value, game.lastRoll)
            } else {
                text(R.string.ui_move_by_the_number_you_roll)
            },
            14,
            MUTED,
            true
        ).centered(), 2)
        if (state.scene == "remote") {
            root.stack(label(text(R.string.ui_remote_play_original_board_tasks), 11, MUTED).centered(), 2)
        }
        // Membership blocks play when the cell limit is 0, or when a roll is saved while only the
        // 10 free cells are open.
        if (state.cellLimit == 0 || state.pendingDie != null && state.cellLimit == 10) {
            footer.stack(control(text(R.string.ui_membership), enabled=!disconnected, onClick=::membershipDialog))
        } else if (game.phase == "task") {
            footer.stack(row(this).apply {
                // Viewing the action needs a loaded task for the current cell; skipping is only
                // for the player whose turn it is.
                weight(control(text(R.string.ui_view_action), enabled=!animating && tasks.containsKey(game.positions[game.current])) { openTask(state) })
                if (current) weight(control(text(R.string.ui_skip), dark=false, enabled=!animating && !disconnected) {
                    AlertDialog.Builder(this@MainActivity)
                        .setMessage(text(R.string.ui_skip_this_action))
                        .setNegativeButton(text(R.string.ui_cancel), null)
                        .setPositiveButton(text(R.string.ui_skip)) { _, _ -> command("complete", "result" to "skipped") }
                        .show()
                }, 8)
            })
        } else {
            // The roll button shows who is waiting, a resume for a saved roll, or a reroll prompt,
            // but only the current player can press it.
            val title = when {
                !current -> text(R.string.ui_waiting_for_value, activeName)
                state.pendingDie != null -> text(R.string.ui_resume_move)
                game.effect == "reroll" -> text(R.string.ui_roll_again)
                else -> text(R.string.ui_roll_dice)
            }
            footer.stack(control(title, enabled=current && !animating && !disconnected, size=27) { command("roll") })
        }
        // The footer names the player's partner from the game's partner table.
        footer.stack(label(text(R.string.ui_room_value_partner_value, state.code, seatName(state, game.partners[state.me])), 12, MUTED).centered(), 5)
    }

    /**
     * An ended room shows only the leave notice. A finished game names the winner and the counts
     * of completed and skipped tasks, and lets the host replay.
     */
    private fun showResult(root: LinearLayout, footer: LinearLayout, state: RoomState) {
        val game = state.game
        val ended = state.stage == "ended"
        if (ended) {
            root.heading(text(R.string.ui_room_ended), text(R.string.ui_a_player_left_the_room))
        } else {
            root.heading(
                text(R.string.ui_game_complete),
                text(R.string.ui_value_reached_the_finish, game?.winner?.let { seatName(state, it) }.orEmpty())
            )
            root.stack(label(
                text(R.string.ui_value_completed_value_skipped, game?.completed ?: 0, game?.skipped ?: 0),
                16
            ), 18)
            if (state.me == state.host) footer.stack(control(text(R.string.ui_play_again), enabled=!disconnected) { command("replay") })
        }
        footer.stack(control(text(R.string.ui_back_home), dark=false, enabled=!disconnected) { command("leave") }, if (footer.childCount > 0) 8 else 0)
    }

    private fun confirmLeave() {
        val state = room ?: return
        // The warning depends on whether leaving interrupts an order roll or a game, or only frees
        // a seat.
        val active = state.stage == "playing" || state.stage == "order"
        AlertDialog.Builder(this)
            .setTitle(text(R.string.ui_leave_room))
            .setMessage(
                if (active) {
                    text(R.string.ui_leaving_ends_this_game_for_everyone)
                } else {
                    text(R.string.ui_your_seat_will_be_freed)
                }
            )
            .setNegativeButton(text(R.string.ui_stay), null)
            .setPositiveButton(text(R.string.ui_leave)) { _, _ -> command("leave") }
            .show()
    }

    /**
     * Opens the popup by itself only in the foreground, outside animation, for a landing not
     * already shown, and when no popup is up.
     */
    private fun maybeOpenTask() {
        val state = room ?: return
        val landed = landing(state) ?: return
        if (foreground && !animating && landed != noticedLanding && dialog?.isShowing != true) openTask(state)
    }

    /**
     * Shows the task for the current landing. It returns early for a cell beyond the limit, an
     * open popup or an unloaded task. The timer resets only for a new landing, so reopening the
     * same landing keeps its remaining time.
     */
    private fun openTask(state: RoomState) {
        val landed = landing(state) ?: return
        val game = state.game ?: return
        if (game.positions[game.current] > state.cellLimit) return
        if (dialog?.isShowing == true) return
        val task = tasks[game.positions[game.current]] ?: return
        if (countdownLanding != landed) {
            stopClock()
            countdownLanding = landed
            timerOn = false
            // For example, a 30-second task gives a duration of 30 000 ms.
            timerDuration = task.seconds * 1000L
            timerRemaining = timerDuration
        }
        val popup = Dialog(this).also { dialog = it }
        // Any opening, manual or automatic, marks the landing as noticed.
        noticedLanding = landed
        popupLanding = landed
        popup.setContentView(column(this).apply {
            background = round(SURFACE, radius = 18)
            pad(this, 17, 5, bottom = 16)
            stack(row(this@MainActivity).apply {
                gravity = Gravity.END
                addView(label("×", 27, MUTED, true).centered().apply {
                    contentDescription = text(R.string.ui_close_action)
                    setOnClickListener { popup.dismiss() }
                }, LinearLayout.LayoutParams(dp(44), dp(40)))
            })
            val scroller = TaskScroller(this@MainActivity)
            scroller.addView(label(
                task.text(languages.active),
                if (latinText()) 23 else 26,
                INK,
                true
            ))
            scroller.isFillViewport = false
            stack(scroller, 2)
            // The timer and Done button are only for the player whose turn it is; the timer also
            // needs a timed task.
            if (task.seconds > 0 && game.current == state.me) addTimer(this)
            if (game.current == state.me) stack(control(text(R.string.ui_done), enabled=!disconnected) {
                val current = room
                // Done does nothing while busy or once the landing has moved on, so it cannot
                // complete a different landing.
                if (!busy && current != null && landing(current) == landed) {
                    // Without choices, Done completes the task; with choices, the popup closes and
                    // the die and player picker opens.
                    if (current.choices.isEmpty()) {
                        command("complete", "result" to "completed")
                    } else {
                        popup.dismiss()
                        pickDie(current)
                    }
                }
            }, 16)
        })
        popup.setCanceledOnTouchOutside(false)
        // The dismiss listener runs from a posted message, when a newer popup may already be stored
        // in dialog (a language redraw reopens it at once); then it leaves that popup and its clock
        // alone. Closing also pauses the clock, keeping the remaining time for a reopen.
        popup.setOnDismissListener {
            if (dialog !== popup) return@setOnDismissListener
            stopClock()
            timerLabel = null
            timerToggle = null
            popupLanding = null
            dialog = null
        }
        popup.show()
        popup.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Width is the screen width minus 36 dp, capped at 500 dp; on a 360 dp wide screen the
            // popup is 324 dp.
            setLayout((resources.displayMetrics.widthPixels - dp(36)).coerceAtMost(dp(500)), WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.42f)
        }
    }

    /**
     * Lets the player pick a seat from the allowed choices and a die value from 1 to 6, which is
     * list position + 1. Confirm is ignored if the landing changed while the picker was open.
     */
    private fun pickDie(state: RoomState) {
        val player = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@MainActivity,
                android.R.layout.simple_spinner_dropdown_item,
                state.choices.map { seatName(state, it) }
            )
        }
        val die = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, (1..6).toList())
        }
        val expectedLanding = landing(state)
        AlertDialog.Builder(this)
            .setTitle(text(R.string.ui_choose_die_result))
            .setView(column(this).apply {
                pad(this, 18, 10)
                stack(label(text(R.string.ui_player), 14, MUTED))
                stack(player, 4)
                stack(label(text(R.string.ui_next_die_result), 14, MUTED), 10)
                stack(die, 4)
            })
            .setNegativeButton(text(R.string.ui_cancel), null)
            .setPositiveButton(text(R.string.ui_confirm)) { _, _ ->
                if (landing(room) != expectedLanding) return@setPositiveButton
                command("complete", "result" to "completed", "choice" to body(
                    "player" to state.choices[player.selectedItemPosition],
                    "die" to die.selectedItemPosition + 1
                ))
            }
            .show()
    }

    /**
     * Adds the timer switch and a panel shown only while it is on. Turning it off stops the clock
     * and refills the full time; the main button starts, pauses or resumes, and Reset refills
     * without starting.
     */
    private fun addTimer(root: LinearLayout) {
        val enabled = Switch(this).apply {
            isChecked = timerOn
            contentDescription = text(R.string.ui_enable_timer)
        }
        root.stack(row(this).apply {
            weight(label(text(R.string.ui_timer), 14, MUTED))
            addView(enabled)
        }, 11)
        val panel = column(this@MainActivity).apply {
            timerLabel = label("", 23, INK, true).centered()
            stack(checkNotNull(timerLabel))
            stack(row(this@MainActivity).apply {
                timerToggle = control("", false) {
                    // A running clock pauses; otherwise it resumes from the remaining time, unless
                    // time is already up.
                    if (deadline != null) {
                        stopClock()
                    } else if (timerRemaining > 0) {
                        // The deadline is built from the remaining time, so resuming continues
                        // where the pause left off.
                        deadline = SystemClock.elapsedRealtime() + timerRemaining
                        this@MainActivity.handler.post(tick)
                    }
                    showTime()
                }
                weight(checkNotNull(timerToggle))
                weight(control(text(R.string.ui_reset), false) {
                    stopClock()
                    timerRemaining = timerDuration
                    showTime()
                }, 7)
            }, 4)
            visibility = if (timerOn) View.VISIBLE else View.GONE
        }
        root.stack(panel, 3)
        enabled.setOnCheckedChangeListener { _, value ->
            timerOn = value
            if (!value) {
                stopClock()
                timerRemaining = timerDuration
            }
            panel.visibility = if (value) View.VISIBLE else View.GONE
            showTime()
        }
        showTime()
    }

    /**
     * Saves the time left before clearing the deadline, so a later start resumes from it; calling
     * it while stopped changes nothing but the display.
     */
    private fun stopClock() {
        deadline?.let { timerRemaining = max(0L, it - SystemClock.elapsedRealtime()) }
        deadline = null
        handler.removeCallbacks(tick)
        showTime()
    }

    private fun showTime() {
        // Rounding up keeps 00:00 for true zero only. Example: 61 500 ms becomes 62 seconds, shown
        // as 01:02, and 1 ms shows 00:01.
        val seconds = ceil(timerRemaining / 1000.0).toLong()
        timerLabel?.text = String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
        timerToggle?.apply {
            // The label follows the clock state: pause while running, time up at zero, resume
            // after a partial run, start when full.
            text = when {
                deadline != null -> text(R.string.ui_pause)
                timerRemaining == 0L -> text(R.string.ui_time_up)
                timerRemaining < timerDuration -> text(R.string.ui_resume)
                else -> text(R.string.ui_start)
            }
            // At zero the button is disabled until Reset or turning the switch off refills the
            // time.
            isEnabled = timerRemaining > 0
        }
    }

    /**
     * Turns a service error code into a message, and unknown codes into the connection message. It
     * shows the message in the banner, and also as a toast while the task popup covers the screen.
     */
    private fun showError(code: String) {
        val message = when (code) {
            "invalid_credentials" -> text(R.string.ui_incorrect_username_or_password)
            "invalid_username" -> text(R.string.ui_use_3_20_letters_numbers_or_underscores)
            "invalid_password" -> text(R.string.ui_use_a_password_of_8_72_characters)
            "username_taken" -> text(R.string.ui_this_username_is_taken)
            "invalid_recovery" -> text(R.string.ui_incorrect_recovery_code)
            "too_many_attempts" -> text(R.string.ui_too_many_attempts_try_again_shortly)
            "invalid_invite" -> text(R.string.ui_incorrect_test_invite_code)
            "already_in_room" -> text(R.string.ui_leave_your_current_room_first)
            "room_missing" -> text(R.string.ui_room_not_found)
            "room_full" -> text(R.string.ui_room_is_full)
            "room_started" -> text(R.string.ui_this_room_has_already_started)
            "room_not_joined" -> text(R.string.ui_you_are_not_in_this_room)
            "room_changed" -> text(R.string.ui_the_room_changed_try_again)
            "not_your_turn" -> text(R.string.ui_it_is_not_your_turn_yet)
            "membership_required" -> text(R.string.ui_each_player_needs_membership_for_this_room)
            "not_ready" -> text(R.string.ui_still_waiting_for_other_players)
            "wrong_stage" -> text(R.string.ui_the_room_changed_try_again)
            "endpoint_required" -> text(R.string.ui_enter_a_valid_server_address)
            "invalid_endpoint" -> text(R.string.ui_enter_a_valid_server_address)
            "login_required" -> text(R.string.ui_sign_in_again)
            else -> text(R.string.ui_service_unavailable_check_your_connection_and_try_again)
        }
        banner?.let {
            it.text = message
            it.visibility = View.VISIBLE
        }
        if (dialog?.isShowing == true) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
