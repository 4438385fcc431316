/*
 * Enables test membership, then reloads the current room and its tasks for MembershipApply.
 */
package cn.norlevik.roomtest

import org.json.JSONObject

internal class MembershipEnable(
    private val activity: MainActivity
) : () -> Triple<JSONObject, RoomState?, Pair<Int, Map<Int, Task>>?> {
    override fun invoke(): Triple<JSONObject, RoomState?, Pair<Int, Map<Int, Task>>?> {
        val account = activity.api.call(
            "test-membership",
            activity.body("enabled" to true)
        )
        // Unlike in AuthLoadAccount, a failed room lookup is not caught here and ends the whole
        // call.
        val room = RoomState.from(
            activity.api.call("rooms/current")
        )
        return Triple(
            account,
            room,
            activity.loadTasks(
                room,
                activity.tasksKey
            )
        )
    }
}
