/*
 * Builds the app's views in code through Context and LinearLayout extensions, so screens need no
 * XML layouts. Every size passes through dp, and round supplies the rounded backgrounds that
 * control and input use. column and row create the containers. stack and weight then add children
 * to them, either at full width or as equal shares of a row.
 */
package cn.norlevik.roomtest

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Scales a dp value by the screen density and rounds to whole pixels, e.g. 14 at density 2.75
 * gives 38.5, which rounds to 39 px.
 */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

fun Context.round(fill: Int, radius: Int, stroke: Int? = null) = GradientDrawable().apply {
    setColor(fill)
    cornerRadius = dp(radius).toFloat()
    // The border width is always one dp and only its color is a parameter; a null stroke draws no
    // border.
    if (stroke != null) setStroke(dp(1), stroke)
}

fun column(context: Context) = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

fun row(context: Context) = LinearLayout(context).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
}

fun Context.label(value: String, size: Int = 15, color: Int = INK, bold: Boolean = false) = TextView(this).apply {
    text = value
    textSize = size.toFloat()
    setTextColor(color)
    if (bold) setTypeface(typeface, Typeface.BOLD)
    includeFontPadding = true
}

/**
 * The enabled flag is checked before dark for both the text color and the fill, so a disabled
 * control looks the same whether or not it is dark.
 */
fun Context.control(value: String, dark: Boolean = true, enabled: Boolean = true, radius: Int = 14, size: Int = 15, onClick: () -> Unit) = label(value, size, if (enabled) (if (dark) Color.WHITE else INK) else MUTED, true).apply {
    gravity = Gravity.CENTER
    minHeight = dp(50)
    setPadding(dp(10), dp(7), dp(10), dp(7))
    val fill = if (!enabled) ROSE else if (dark) ACTION else SURFACE
    // Only enabled light controls get the outlined border; dark and disabled ones are drawn
    // with their fill alone.
    background = RippleDrawable(
        ColorStateList.valueOf(0x22D4422F),
        round(fill, radius, if (!dark && enabled) LINE else null),
        null
    )
    isEnabled = enabled
    isFocusable = enabled
    // A disabled control gets no click listener, so its onClick is never invoked.
    if (enabled) setOnClickListener { onClick() }
    // Report the control to accessibility services as a button.
    setAccessibilityDelegate(object : View.AccessibilityDelegate() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            info.className = "android.widget.Button"
        }
    })
}

fun Context.input(accessibleName: String, hintText: String, kind: Int, value: String = "", maxLength: Int = 90) = EditText(this).apply {
    contentDescription = accessibleName
    hint = hintText
    inputType = kind
    textSize = 16f
    setTextColor(INK)
    setHintTextColor(MUTED)
    background = round(SURFACE, 12, LINE)
    minHeight = dp(52)
    setSingleLine()
    setPadding(dp(13), dp(6), dp(13), dp(6))
    // Assigning filters replaces any existing ones. The filter is set before setText, so an
    // initial value longer than maxLength is truncated too.
    filters = arrayOf(InputFilter.LengthFilter(maxLength))
    setText(value)
}

fun Context.pad(view: View, left: Int, top: Int, right: Int = left, bottom: Int = top) =
    view.setPadding(dp(left), dp(top), dp(right), dp(bottom))

/**
 * Adds the child at full parent width with its own height; top is a dp margin above it.
 */
fun LinearLayout.stack(view: View, top: Int = 0) = addView(view, LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.MATCH_PARENT,
    LinearLayout.LayoutParams.WRAP_CONTENT
).also { it.topMargin = context.dp(top) })

/**
 * Zero width with weight 1 makes every child added this way share the row's leftover width
 * equally; leftGap is a dp margin before the child.
 */
fun LinearLayout.weight(view: View, leftGap: Int = 0) = addView(view, LinearLayout.LayoutParams(
    0,
    LinearLayout.LayoutParams.WRAP_CONTENT,
    1f
).also { it.leftMargin = context.dp(leftGap) })
