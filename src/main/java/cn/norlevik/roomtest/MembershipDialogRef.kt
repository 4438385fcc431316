package cn.norlevik.roomtest

internal class MembershipDialogRef(private val activity: MainActivity) : () -> Unit {
    /**
     * Calls membershipDialog on the activity given to the constructor.
     */
    override fun invoke() {
        activity.membershipDialog()
    }
}
