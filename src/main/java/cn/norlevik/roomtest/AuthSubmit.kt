/*
 * Turns the auth form into a request and hands it to activity.operation, with AuthLoadAccount
 * producing the result and AuthApplyResult applying it.
 */
package cn.norlevik.roomtest

import android.widget.EditText
import java.util.Locale

internal class AuthSubmit(
    private val register: Boolean,
    private val recover: Boolean,
    private val activity: MainActivity,
    private val name: EditText,
    private val password: EditText,
    private val invite: EditText?,
    private val recovery: EditText?
) : () -> Unit {
    override fun invoke() {
        // When register and recover are both true, register wins; when both are false, the route
        // is login.
        val route = if (register) {
            "register"
        } else if (recover) {
            "recover"
        } else {
            "login"
        }
        val fields = activity.body(
            "username" to name.text.toString().trim(),
            "password" to password.text.toString()
        )
        // The invite and recovery fields are null-checked, so a form without them sends no such
        // keys.
        invite?.let {
            fields.put(
                "inviteCode",
                it.text.toString().trim().uppercase(Locale.ROOT)
            )
        }
        recovery?.let {
            fields.put(
                "recoveryCode",
                it.text.toString().trim()
            )
        }
        activity.hideKeyboard()
        activity.operation(AuthLoadAccount(activity, route, fields), done = AuthApplyResult(activity))
    }
}
