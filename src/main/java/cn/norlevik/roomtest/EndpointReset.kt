/*
 * Completion callback that clears the room and username, sets login mode, calls go with OPENING,
 * then openService.
 */
package cn.norlevik.roomtest

internal class EndpointReset(private val activity: MainActivity) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        activity.clearRoom()
        activity.username = ""
        activity.auth = MainActivity.Auth.LOGIN
        activity.go(MainActivity.Page.OPENING)
        activity.openService()
    }
}
