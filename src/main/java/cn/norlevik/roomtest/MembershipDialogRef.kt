package cn.norlevik.roomtest

internal class MembershipDialogRef(activity: MainActivity) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    activity,
    MainActivity::class.java,
    "membershipDialog",
    "membershipDialog()V",
    0
), () -> Any? {
    /**
     * Calls membershipDialog on the activity given to the constructor.
     */
    override fun invoke() {
        (receiver as MainActivity).membershipDialog()
    }
}
