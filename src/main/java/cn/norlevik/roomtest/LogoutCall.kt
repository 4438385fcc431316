/*
 * Posts to the logout route with the activity's base body and returns the JSON response.
 */
package cn.norlevik.roomtest

import org.json.JSONObject

internal class LogoutCall(
    private val activity: MainActivity
) : () -> JSONObject {
    override fun invoke(): JSONObject =
        activity.api.call(
            "logout",
            activity.body()
        )
}
