/*
 * Sets the logout response as the user, clears the room, sets login mode and calls go with AUTH.
 */
package cn.norlevik.roomtest

import org.json.JSONObject

internal class LogoutApply(
    private val activity: MainActivity
) : (JSONObject) -> Unit {
    override fun invoke(result: JSONObject) {
        activity.setUser(result)
        activity.clearRoom()
        activity.auth = MainActivity.Auth.LOGIN
        activity.go(MainActivity.Page.AUTH)
    }
}
