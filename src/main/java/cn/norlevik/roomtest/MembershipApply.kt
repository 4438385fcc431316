/*
 * Applies the result of enabling test membership: it stores the account, applies the room with its
 * task update when a room exists, otherwise re-renders, and then confirms with a short toast.
 */
package cn.norlevik.roomtest

import android.widget.Toast
import org.json.JSONObject

internal class MembershipApply(
    private val activity: MainActivity
) : (Triple<JSONObject, RoomState?, Pair<Int, Map<Int, Task>>?>) -> Unit {
    override fun invoke(
        result: Triple<JSONObject, RoomState?, Pair<Int, Map<Int, Task>>?>
    ) {
        val (account, room, update) = result
        activity.setUser(account)
        if (room != null) {
            activity.applyRoom(
                room,
                update
            )
        } else {
            activity.render()
        }
        Toast.makeText(
            activity,
            activity.text(
                R.string.ui_24_hour_test_membership_active
            ),
            Toast.LENGTH_SHORT
        ).show()
    }
}
