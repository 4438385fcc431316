/*
 * A no-argument callback that opens the activity's language dialog.
 */
package cn.norlevik.roomtest

internal class LanguageDialogRef(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.languageDialog()
    }
}
