package cn.norlevik.roomtest

internal class RulesDialogRef(activity: MainActivity) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    activity,
    MainActivity::class.java,
    "rulesDialog",
    "rulesDialog()V",
    0
), () -> Any? {
    /**
     * Calls rulesDialog on the activity given to the constructor.
     */
    override fun invoke() {
        (receiver as MainActivity).rulesDialog()
    }
}
