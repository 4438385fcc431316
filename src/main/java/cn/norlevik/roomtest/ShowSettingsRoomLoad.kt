/*
 * Fetches the current room and pairs it with what loadTasks builds from that room and tasksKey.
 */
package cn.norlevik.roomtest

internal class ShowSettingsRoomLoad(private val activity: MainActivity) :
    () -> Pair<RoomState?, Pair<Int, Map<Int, Task>>?> {
    override fun invoke(): Pair<RoomState?, Pair<Int, Map<Int, Task>>?> {
        val room = RoomState.from(
            activity.api.call("rooms/current")
        )
        return room to activity.loadTasks(room, activity.tasksKey)
    }
}
