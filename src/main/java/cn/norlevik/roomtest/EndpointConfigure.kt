/*
 * Passes the entered text unchanged to the API client's configure call.
 */
package cn.norlevik.roomtest

internal class EndpointConfigure(
    private val activity: MainActivity,
    private val entered: String
) : () -> Unit {
    override fun invoke() {
        activity.api.configure(entered)
    }
}
