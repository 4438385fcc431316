/*
 * Joins a room only when the entered code is six digits.
 */
package cn.norlevik.roomtest

import android.widget.EditText

internal class JoinSubmit(
    private val code: EditText,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        val entered = code.text.toString().trim()
        // matches needs the whole trimmed text to fit, so "12345" or "1234567" set an error and
        // stop.
        if (!entered.matches(Regex("[0-9]{6}"))) {
            code.error = activity.text(R.string.ui_enter_six_digits)
            return
        }
        activity.hideKeyboard()
        activity.roomRequest("rooms/$entered/join", activity.body())
    }
}
