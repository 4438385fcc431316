package cn.norlevik.roomtest

internal class RulesDialogRef(private val activity: MainActivity) : () -> Unit {
    /**
     * Calls rulesDialog on the activity given to the constructor.
     */
    override fun invoke() {
        activity.rulesDialog()
    }
}
