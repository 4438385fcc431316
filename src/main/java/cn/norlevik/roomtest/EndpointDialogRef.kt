package cn.norlevik.roomtest

internal class EndpointDialogRef(activity: MainActivity) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    activity,
    MainActivity::class.java,
    "endpointDialog",
    "endpointDialog()V",
    0
), () -> Any? {
    /**
     * Calls endpointDialog on the activity given to the constructor.
     */
    override fun invoke() {
        (receiver as MainActivity).endpointDialog()
    }
}
