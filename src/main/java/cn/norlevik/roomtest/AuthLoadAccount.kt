/*
 * Produces the result that AuthSubmit passes to activity.operation: the account from the chosen
 * auth route, plus the current room and health.
 */
package cn.norlevik.roomtest

import org.json.JSONObject

internal class AuthLoadAccount(
    private val activity: MainActivity,
    private val route: String,
    private val fields: JSONObject
) : () -> Triple<JSONObject, RoomState?, JSONObject?> {
    override fun invoke(): Triple<JSONObject, RoomState?, JSONObject?> {
        // This call is not wrapped in runCatching, so its failure leaves invoke with an exception.
        val account = activity.api.call(route, fields)
        // The room and health lookups are optional; a failure leaves them null.
        val room = runCatching { RoomState.from(activity.api.call("rooms/current")) }.getOrNull()
        val health = runCatching { activity.api.call("health") }.getOrNull()
        return Triple(account, room, health)
    }
}
