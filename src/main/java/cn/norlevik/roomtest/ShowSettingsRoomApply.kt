/*
 * Applies a loaded room with its task update, or shows a "no active room" toast when the room is
 * null.
 */
package cn.norlevik.roomtest

import android.widget.Toast

internal class ShowSettingsRoomApply(private val activity: MainActivity) :
    (Pair<RoomState?, Pair<Int, Map<Int, Task>>?>) -> Unit {
    override fun invoke(result: Pair<RoomState?, Pair<Int, Map<Int, Task>>?>) {
        val (room, update) = result
        if (room != null) {
            activity.applyRoom(room, update)
        } else {
            Toast.makeText(
                activity, activity.text(R.string.ui_no_active_room),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
