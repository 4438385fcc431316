package cn.norlevik.roomtest

internal class LanguageDialogRef(activity: MainActivity) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    activity,
    MainActivity::class.java,
    "languageDialog",
    "languageDialog()V",
    0
), () -> Any? {
    /**
     * Calls languageDialog on the activity given to the constructor.
     */
    override fun invoke() {
        (receiver as MainActivity).languageDialog()
    }
}
