/*
 * Parses a server reply into an immutable snapshot of one room. `from` reads the nested "room"
 * object, its "order" sub-object and its arrays in one pass, and `four` and `taskKey` are
 * recomputed on each access.
 */
package cn.norlevik.roomtest

import org.json.JSONArray
import org.json.JSONObject

data class RoomState(
  val code: String,
  val revision: Int,
  val mode: String,
  val scene: String,
  val stage: String,
  val host: Int,
  val me: Int,
  val partner: Int,
  val seats: List<Seat?>,
  val canStart: Boolean,
  val cellLimit: Int,
  val pendingDie: Int?,
  val game: GameState?,
  val dice: List<Int?>,
  val orderWinner: Int?,
  val ties: Int,
  val choices: List<Int>,
) {
  /**
   * Exact, case-sensitive match, so any other mode string, such as "Four", gives false.
   */
  val four: Boolean
    get() = mode == "four"

  /**
   * Joins code and cellLimit, so code "AB12" with cellLimit 9 gives "AB12/9".
   */
  val taskKey: String
    get() = "$code/$cellLimit"

  companion object {
    fun from(reply: JSONObject): RoomState? {
      // Null is returned only here; a missing required key below makes the org.json getters throw
      // JSONException instead.
      val json = reply.objectOrNull("room") ?: return null
      val seatArray = json.getJSONArray("seats")
      val order = json.getJSONObject("order")
      // Null dice entries stay null, so list indices match array indices.
      val diceArray = order.getJSONArray("dice")
      return RoomState(
        code = json.getString("code"),
        revision = json.getInt("revision"),
        mode = json.getString("mode"),
        scene = json.getString("scene"),
        stage = json.getString("stage"),
        host = json.getInt("host"),
        me = json.getInt("me"),
        partner = json.getInt("partner"),
        // Entries that are not objects become empty (null) seats.
        seats =
          (0 until seatArray.length()).map { index ->
            seatArray.optJSONObject(index)?.let {
              Seat(it.getString("name"), it.getBoolean("ready"), it.getBoolean("member"))
            }
          },
        canStart = json.getBoolean("canStart"),
        cellLimit = json.getInt("cellLimit"),
        pendingDie = json.numberOrNull("pendingDie"),
        game = json.objectOrNull("game")?.let(::GameState),
        dice = (0 until diceArray.length()).map { if (diceArray.isNull(it)) null else diceArray.getInt(it) },
        orderWinner = order.numberOrNull("winner"),
        ties = order.getInt("ties"),
        choices = json.getJSONArray("choices").numbers(),
      )
    }
  }
}
