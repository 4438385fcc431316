/*
 * Applies a finished login, register or recover result to the activity in a fixed order: clear
 * drafts, set the user, copy the health flags, apply the room, then show a recovery code if the
 * account has one.
 */
package cn.norlevik.roomtest

import org.json.JSONObject

internal class AuthApplyResult(
    private val activity: MainActivity
) : (Triple<JSONObject, RoomState?, JSONObject?>) -> Unit {
    override fun invoke(result: Triple<JSONObject, RoomState?, JSONObject?>) {
        val (account, room, health) = result
        activity.drafts.clear()
        activity.setUser(account)
        // Health is null when its lookup failed in AuthLoadAccount, and the flags then keep their
        // earlier values.
        if (health != null) {
            activity.testMembership =
                health.optBoolean("testMembership")
            activity.inviteRequired =
                health.optBoolean("inviteRequired")
        }
        activity.applyRoom(room)
        if (account.has("recoveryCode")) {
            activity.recoveryDialog(
                account.getString("recoveryCode")
            )
        }
    }
}
