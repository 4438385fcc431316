/*
 * Holds one snapshot of the game's state, built from a JSON object by a constructor that reads
 * each field from the key of the same name.
 */
package cn.norlevik.roomtest

import org.json.JSONObject

data class GameState(
    val positions: List<Int>,
    val current: Int,
    val turn: Int,
    val phase: String,
    val trail: List<Int>,
    val lastRoll: Int?,
    val rollStart: Int?,
    val partners: List<Int>,
    val effect: String,
    val completed: Int,
    val skipped: Int,
    val winner: Int?
) {
    /**
     * getInt, getString and getJSONArray throw JSONException when a key is missing or has the
     * wrong type, so a snapshot cannot be built without those fields; lastRoll, rollStart and
     * winner are read with numberOrNull and can be null.
     */
    constructor(json: JSONObject) : this(
        json.getJSONArray("positions").numbers(),
        json.getInt("current"),
        json.getInt("turn"),
        json.getString("phase"),
        json.getJSONArray("trail").numbers(),
        json.numberOrNull("lastRoll"),
        json.numberOrNull("rollStart"),
        json.getJSONArray("partners").numbers(),
        json.getString("effect"),
        json.getInt("completed"),
        json.getInt("skipped"),
        json.numberOrNull("winner")
    )
}
