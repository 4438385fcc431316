/*
 * A ScrollView that changes only how tall it measures itself.
 */
package cn.norlevik.roomtest

import android.view.View
import android.widget.ScrollView

// Caps the scroll area at a third of the screen height.
class TaskScroller(private val activity: MainActivity) : ScrollView(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Integer division rounds down, so a screenHeightDp of 640 gives 213 before it goes to
            // activity.dp.
            val maximum = activity.dp(
                resources.configuration.screenHeightDp / 3
            )
            // UNSPECIFIED means no parent limit, so the cap is used alone.
            val height = if (
                View.MeasureSpec.getMode(heightMeasureSpec) ==
                View.MeasureSpec.UNSPECIFIED
            ) {
                maximum
            } else {
                minOf(
                    maximum,
                    View.MeasureSpec.getSize(heightMeasureSpec)
                )
            }
            // AT_MOST lets content shorter than the cap stay short.
            super.onMeasure(
                widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(
                    height,
                    View.MeasureSpec.AT_MOST
                )
            )
    }
}
