/*
 * Stand-in for the room service: the real game server can't be had, so this small in-memory
 * program serves the calls that the app's RoomApi makes (../shared/rooms-protocol.md), keeps users,
 * sessions and rooms in memory and plays the game by the plain rules written there. Dice come from
 * a Random, or first from the fixed sequence it is started with. Tests start it on a free
 * 127.0.0.1 port; README gives the command that starts it on its own.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers JSON calls under /api/ on a JDK HttpServer and handles one exchange at a time under this
 * instance's lock, so all requests share one set of users, sessions and rooms. A random 24-digit
 * cookie maps to a user. Without a session, only health, me, register, login, recover and logout
 * work, and any other path gets 401. Rooms are kept by a six-digit code. Room actions other than
 * join and the tasks read must send the room's current revision, and a stale one fails with
 * room_changed; each successful action, join included, raises the revision by one. A room goes
 * from lobby to order to playing to finished, and replay sends it back to lobby; leaving during
 * order or playing ends it. Service errors reply with their own status, and any other exception
 * replies 400 bad_request.
 */
class RoomService(private val invite: String? = null, dice: List<Int> = emptyList(), private var port: Int = 0) {
    private class ServiceError(val status: Int, val code: String) : Exception(code)

    private class User(val name: String, var password: String, val recoveryCode: String, var memberUntil: Long = 0L)

    private class Game(seats: Int, first: Int, val partners: List<Int>) {
        val positions = MutableList(seats) { 1 }
        var current = first
        var turn = 1
        var phase = "roll"
        var trail = listOf<Int>()
        var lastRoll: Int? = null
        var rollStart: Int? = null
        var effect = ""
        var completed = 0
        var skipped = 0
        var winner: Int? = null
    }

    private class Room(val code: String, val mode: String, val scene: String, host: User) {
        val seats = arrayOfNulls<User>(if (mode == "four") 4 else 2).also { it[0] = host }
        val ready = BooleanArray(seats.size)
        val size = if (mode == "four") 100 else 50
        var revision = 1
        var stage = "lobby"
        var host = 0
        var partner = if (mode == "four") 2 else 1
        var pendingDie: Int? = null
        var game: Game? = null
        var dice = arrayOfNulls<Int>(seats.size)
        var winner: Int? = null
        var ties = 0
        var choices = listOf<Int>()
        val chosenDie = arrayOfNulls<Int>(seats.size)
    }

    private var server: HttpServer? = null
    private val sequence = ArrayDeque(dice)
    private val random = Random()
    private val users = HashMap<String, User>()
    private val sessions = HashMap<String, User>()
    private val rooms = HashMap<String, Room>()

    val address: String get() = "http://127.0.0.1:$port"

    /** Serves on its port; started again after stop, it keeps its users, sessions and rooms. */
    fun start() = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/api/") { exchange -> synchronized(this@RoomService) { serve(exchange) } }
            start()
            port = address.port
        }
    }

    fun stop() = server?.stop(0)

    private fun serve(exchange: HttpExchange) {
        var cookie: String? = null
        val (status, reply) = try {
            val path = exchange.requestURI.path.removePrefix("/api/")
            val body = if (exchange.requestMethod == "POST") {
                JSONObject(exchange.requestBody.bufferedReader().readText())
            } else null
            val session = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';').map(String::trim)
                .firstOrNull { it.startsWith("chess_local_session=") }?.substringAfter('=')
            val user = sessions[session]
            200 to when {
                path == "health" -> JSONObject().put("testMembership", true).put("inviteRequired", invite != null)
                path == "me" -> account(user)
                path in listOf("register", "login", "recover") -> {
                    val signedIn = signIn(path, checkNotNull(body))
                    cookie = randomDigits(24).also { sessions[it] = signedIn }
                    account(signedIn).also { if (path == "register") it.put("recoveryCode", signedIn.recoveryCode) }
                }
                path == "logout" -> {
                    sessions.remove(session)
                    cookie = ""
                    account(null)
                }
                user == null -> throw ServiceError(401, "login_required")
                path == "test-membership" -> {
                    user.memberUntil = System.currentTimeMillis() + 24 * 3600 * 1000L
                    account(user)
                }
                else -> rooms(path.split('/'), body, user)
            }
        } catch (error: ServiceError) {
            error.status to JSONObject().put("error", error.code)
        } catch (error: Exception) {
            400 to JSONObject().put("error", "bad_request")
        }
        cookie?.let { exchange.responseHeaders.add("Set-Cookie", "chess_local_session=$it; Path=/; HttpOnly") }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun fail(code: String): Nothing = throw ServiceError(400, code)

    private fun randomDigits(count: Int) = (1..count).joinToString("") { random.nextInt(10).toString() }

    private fun member(user: User) = user.memberUntil > System.currentTimeMillis()

    private fun account(user: User?) = JSONObject().put("user", user?.let {
        JSONObject().put("username", it.name).put("memberUntil", it.memberUntil)
    } ?: JSONObject.NULL)

    private fun checkPassword(password: String) {
        if (password.length !in 8..72) fail("invalid_password")
    }

    private fun signIn(route: String, body: JSONObject): User {
        val name = body.optString("username")
        val password = body.optString("password")
        return when (route) {
            "register" -> {
                if (!name.matches(Regex("[A-Za-z0-9_]{3,20}"))) fail("invalid_username")
                checkPassword(password)
                if (invite != null && body.optString("inviteCode") != invite) fail("invalid_invite")
                if (users.containsKey(name)) fail("username_taken")
                User(name, password, randomDigits(4) + "-" + randomDigits(4)).also { users[name] = it }
            }
            "login" -> users[name]?.takeIf { it.password == password } ?: fail("invalid_credentials")
            else -> {
                val user = users[name]?.takeIf { it.recoveryCode == body.optString("recoveryCode") } ?: fail("invalid_recovery")
                checkPassword(password)
                user.also { it.password = password }
            }
        }
    }

    private fun currentRoom(user: User) = rooms.values.firstOrNull { user in it.seats }

    private fun rooms(parts: List<String>, body: JSONObject?, user: User): JSONObject {
        if (parts == listOf("rooms", "current")) return JSONObject().put("room", currentRoom(user)?.let { view(it, user) } ?: JSONObject.NULL)
        if (parts == listOf("rooms") && body != null) {
            val mode = body.getString("mode")
            if (mode !in listOf("beginner", "advanced", "four")) fail("bad_request")
            if (mode != "beginner" && !member(user)) fail("membership_required")
            if (currentRoom(user) != null) fail("already_in_room")
            var code: String
            do code = randomDigits(6) while (rooms.containsKey(code))
            val room = Room(code, mode, body.getString("scene"), user).also { rooms[code] = it }
            return JSONObject().put("room", view(room, user))
        }
        val room = rooms[parts.getOrNull(1)] ?: fail("room_missing")
        val action = parts.getOrNull(2)
        if (action == "join") {
            if (currentRoom(user) != null) fail("already_in_room")
            if (room.stage != "lobby") fail("room_started")
            val seat = room.seats.indexOfFirst { it == null }.takeIf { it >= 0 } ?: fail("room_full")
            room.seats[seat] = user
            room.revision += 1
            return JSONObject().put("room", view(room, user))
        }
        val seat = room.seats.indexOf(user).takeIf { it >= 0 } ?: fail("room_not_joined")
        if (action == "tasks" && body == null) return tasks(room)
        if (checkNotNull(body).getInt("revision") != room.revision) fail("room_changed")
        act(room, seat, action, body)
        room.revision += 1
        return JSONObject().put("room", if (user in room.seats) view(room, user) else JSONObject.NULL)
    }

    private fun cellLimit(room: Room) = when {
        room.seats.filterNotNull().all(::member) -> room.size
        room.mode == "beginner" -> 10
        else -> 0
    }

    private fun canStart(room: Room) = room.seats.all { it != null } && room.ready.all { it } && cellLimit(room) > 0

    private fun die() = sequence.removeFirstOrNull() ?: (random.nextInt(6) + 1)

    private fun stage(room: Room, vararg stages: String) {
        if (room.stage !in stages) fail("wrong_stage")
    }

    private fun act(room: Room, seat: Int, action: String?, body: JSONObject) {
        val game = room.game
        when (action) {
            "ready" -> {
                stage(room, "lobby")
                room.ready[seat] = body.getBoolean("ready")
            }
            "partner" -> {
                stage(room, "lobby")
                val partner = body.getInt("seat")
                if (seat != room.host || room.mode != "four" || partner !in 1..3) fail("wrong_stage")
                room.partner = partner
            }
            "start" -> {
                stage(room, "lobby")
                if (seat != room.host) fail("wrong_stage")
                if (!canStart(room)) fail("not_ready")
                // A lobby's order is clean: new rooms start so, and replay clears the last one.
                room.stage = "order"
            }
            "order-roll" -> {
                stage(room, "order")
                if (room.dice[seat] != null || room.winner != null) fail("wrong_stage")
                room.dice[seat] = die()
                if (room.dice.all { it != null }) {
                    val highest = room.dice.maxOf { it!! }
                    if (room.dice.count { it == highest } > 1) {
                        room.dice = arrayOfNulls(room.seats.size)
                        room.ties += 1
                    } else {
                        room.winner = room.dice.indexOf(highest)
                        if (room.mode == "four") play(room, room.winner!!)
                    }
                }
            }
            "order-first" -> {
                stage(room, "order")
                val winner = room.winner
                if (winner != seat || room.mode == "four") fail("wrong_stage")
                play(room, if (body.getBoolean("first")) winner else 1 - winner)
            }
            "roll" -> {
                stage(room, "playing")
                if (game == null || game.phase != "roll") fail("wrong_stage")
                if (game.current != seat) fail("not_your_turn")
                val limit = cellLimit(room)
                val rolled = room.pendingDie ?: room.chosenDie[seat] ?: die()
                room.chosenDie[seat] = null
                val start = game.positions[seat]
                if (start + rolled > limit && limit < room.size) {
                    room.pendingDie = rolled
                    return
                }
                room.pendingDie = null
                val end = minOf(start + rolled, room.size)
                game.positions[seat] = end
                game.trail = (start + 1..end).toList()
                game.lastRoll = rolled
                game.rollStart = start
                game.phase = "task"
                game.effect = ""
                room.choices = if (end % 5 == 0) room.seats.indices.toList() else emptyList()
            }
            "complete" -> {
                stage(room, "playing")
                if (game == null || game.phase != "task") fail("wrong_stage")
                if (game.current != seat) fail("not_your_turn")
                if (body.getString("result") == "completed") game.completed += 1 else game.skipped += 1
                body.optJSONObject("choice")?.let { room.chosenDie[it.getInt("player")] = it.getInt("die") }
                room.choices = emptyList()
                val cell = game.positions[seat]
                game.phase = "roll"
                when {
                    cell == room.size -> {
                        game.winner = seat
                        room.stage = "finished"
                    }
                    cell % 6 == 0 -> game.effect = "reroll"
                    else -> {
                        game.current = (seat + 1) % room.seats.size
                        game.turn += 1
                    }
                }
            }
            "replay" -> {
                stage(room, "finished")
                if (seat != room.host) fail("wrong_stage")
                room.stage = "lobby"
                room.game = null
                room.ready.fill(false)
                room.dice = arrayOfNulls(room.seats.size)
                room.winner = null
                room.ties = 0
                room.pendingDie = null
                room.chosenDie.fill(null)
            }
            "leave" -> {
                if (room.stage == "order" || room.stage == "playing") room.stage = "ended"
                room.seats[seat] = null
                room.ready[seat] = false
                if (room.seats.all { it == null }) rooms.remove(room.code)
                else if (seat == room.host) room.host = room.seats.indices.map { (seat + it) % room.seats.size }.first { room.seats[it] != null }
            }
            else -> fail("bad_request")
        }
    }

    private fun play(room: Room, first: Int) {
        val partners = if (room.mode == "four") {
            val others = (1..3).filter { it != room.partner }
            List(4) { seat ->
                when (seat) {
                    0 -> room.partner
                    room.partner -> 0
                    else -> others.first { it != seat }
                }
            }
        } else listOf(1, 0)
        room.game = Game(room.seats.size, first, partners)
        room.stage = "playing"
    }

    private fun tasks(room: Room) = JSONObject().put("cellLimit", cellLimit(room)).put("tasks", JSONArray((1..cellLimit(room)).map { cell ->
        JSONObject().put("cell", cell).put("zh", "第${cell}格的行动").put("en", "Action for space $cell")
            .put("seconds", if (cell % 3 == 0) 30 else 0).put("translations", JSONObject().put("fr", "Action pour la case $cell"))
    }))

    private fun view(room: Room, user: User): JSONObject {
        val game = room.game
        val me = room.seats.indexOf(user)
        return JSONObject().put("code", room.code).put("revision", room.revision).put("mode", room.mode).put("scene", room.scene)
            .put("stage", room.stage).put("host", room.host).put("me", me).put("partner", room.partner)
            .put("seats", JSONArray(room.seats.mapIndexed { seat, it ->
                it?.let { JSONObject().put("name", it.name).put("ready", room.ready[seat]).put("member", member(it)) } ?: JSONObject.NULL
            }))
            .put("canStart", canStart(room)).put("cellLimit", cellLimit(room)).put("pendingDie", room.pendingDie ?: JSONObject.NULL)
            .put("game", game?.let {
                JSONObject().put("positions", JSONArray(it.positions)).put("current", it.current).put("turn", it.turn)
                    .put("phase", it.phase).put("trail", JSONArray(it.trail)).put("lastRoll", it.lastRoll ?: JSONObject.NULL)
                    .put("rollStart", it.rollStart ?: JSONObject.NULL).put("partners", JSONArray(it.partners)).put("effect", it.effect)
                    .put("completed", it.completed).put("skipped", it.skipped).put("winner", it.winner ?: JSONObject.NULL)
            } ?: JSONObject.NULL)
            .put("order", JSONObject().put("dice", JSONArray(room.dice.map { it ?: JSONObject.NULL }))
                .put("winner", room.winner ?: JSONObject.NULL).put("ties", room.ties))
            .put("choices", JSONArray(if (game != null && game.current == me) room.choices else emptyList()))
    }
}

/** Starts the stand-in on its own: arguments [port] [invite code]. */
fun main(args: Array<String>) {
    val service = RoomService(args.getOrNull(1), port = args.getOrNull(0)?.toInt() ?: 8080).start()
    println("Room service stand-in running. Enter ${service.address} under Settings → Test server address.")
}
