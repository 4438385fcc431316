/*
 * A no-argument callback that opens the activity's endpoint dialog.
 */
package cn.norlevik.roomtest

internal class EndpointDialogRef(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.endpointDialog()
    }
}
