/*
 * Feeds a Spinner of connection sources, building each row from parallel name and icon lists
 * through the activity's layout helpers. The closed view and the dropdown rows come from one
 * builder, and a flag splits them: dropdown rows get a card background, and only the closed view
 * gets a trailing expand icon. Rows are built fresh on every call and convertView is ignored.
 */
package com.fenberix.app

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * sourceIcons needs at least as many entries as sourceNames, because getCount uses the names while
 * row indexes both lists by the same position.
 */
internal class ConnectionSourceAdapter(private val sourceNames: List<String>, private val activity: MainActivity, private val sourceIcons: List<Int>) : BaseAdapter() {
    override fun getCount(): Int = sourceNames.size
    override fun getItem(position: Int): String = sourceNames[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = row(position, dropdown = false)
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View = row(position, dropdown = true)

    private fun row(position: Int, dropdown: Boolean): View = activity.horizontal().apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(activity.dp(14), 0, activity.dp(14), 0)
        if (dropdown) setBackgroundColor(Palette.card)
        addView(ImageView(context).apply {
            setImageResource(sourceIcons[position])
            setColorFilter(Palette.text)
        }, LinearLayout.LayoutParams(activity.dp(20), activity.dp(20)).apply {
            marginEnd = activity.dp(12)
        })
        // Zero width with weight 1 lets the label take the leftover space, so a long name is cut
        // with an ellipsis before the expand icon.
        addView(activity.label(sourceNames[position], 15, Palette.text).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        if (!dropdown) addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_connection_expand)
            setColorFilter(Palette.muted)
        }, LinearLayout.LayoutParams(activity.dp(20), activity.dp(20)))
        // Every row, closed or dropdown, is full width and 50 dp tall.
        layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, activity.dp(50))
    }
}
