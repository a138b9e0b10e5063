/*
 * Horizontal bottom navigation bar that inflates one item per title and marks the selected item
 * with bold text and a highlight colour. Tapping a different item selects it and calls the item
 * click listener. Tapping the item that is already selected calls the double-click listener
 * instead, at most once per 1500 ms. Setting dark mode changes the background colour and reapplies
 * the selection colours. The item click listener must be set before the first tap on an unselected
 * item.
 */
package com.selrivan.cyber_video_player.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.selrivan.cyber_video_player.R

class CustomBottomNavView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val icons = arrayOf(
        R.drawable.outline_slow_motion_video_24,
        R.drawable.round_class_24,
        R.drawable.round_spoke_24
    )
    private val titles = arrayOf("首页", "故事", "我的")

    private var selectedPosition = 0

    /**
     * Accessing this before setOnItemClickListener throws, so tapping an unselected item first
     * would crash.
     */
    private lateinit var itemClickListener: (Int) -> Unit

    // 双击监听器
    private var onDoubleClickListener: ((Int) -> Unit)? = null

    var isDarkMode: Boolean = false
        set(value) {
            field = value
            setBackgroundColor(
                if (value)
                    ContextCompat.getColor(context, R.color.black)
                else
                    ContextCompat.getColor(context, R.color.white)
            )
            // 刷新所有选中/未选中状态
            updateSelection(selectedPosition)
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundResource(R.drawable.bg_bottom_nav)

        titles.forEachIndexed { index, title ->
            addView(createNavItem(index, title))
        }
        updateSelection(0)
        // Runs the setter, which applies the white background and the light-mode colours to the
        // items that were just added.
        isDarkMode = false
    }

    private var lastClickTime = 0L
    private val clickInterval = 1500L

    private fun createNavItem(position: Int, title: String): View {
        val view = LayoutInflater.from(context).inflate(R.layout.item_bottom_nav, this, false)
        // The item layout must contain tv_title, or the !! throws during construction.
        view.findViewById<TextView>(R.id.tv_title)!!.text = title

        view.setOnClickListener {
            val currentTime = System.currentTimeMillis()
            // A re-tap within 1500 ms of the last recorded tap is dropped and does not reset the
            // timer. For example, selecting at t=0 and re-tapping at t=1000 does nothing, while a
            // re-tap at t=1600 fires the double-click listener.
            if (selectedPosition == position) {
                // 检查双击时间间隔
                if (currentTime - lastClickTime < clickInterval) {
                    return@setOnClickListener
                }

                onDoubleClickListener?.invoke(position)
                lastClickTime = currentTime
            } else {
                updateSelection(position)
                itemClickListener(position)
                lastClickTime = currentTime
            }
        }
        return view
    }

    private fun updateSelection(position: Int) {
        // In dark mode both colours are white, so only the bold text shows which item is selected.
        val selectedColor = if (isDarkMode) {
            ContextCompat.getColor(context, R.color.white)
        } else {
            ContextCompat.getColor(context, R.color.bottom_nav_selected)
        }
        val unselectedColor = if (isDarkMode) {
            ContextCompat.getColor(context, R.color.white)
        } else {
            ContextCompat.getColor(context, R.color.bottom_nav_unselected)
        }
        for (i in 0 until childCount) {
            val item = getChildAt(i)
            val isSelected = i == position
            val tvTitle = item.findViewById<TextView>(R.id.tv_title)!!
            tvTitle.paint.isFakeBoldText = isSelected
            tvTitle.setTextColor(if (isSelected) selectedColor else unselectedColor)
        }
        selectedPosition = position
    }

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        this.itemClickListener = listener
    }

    fun setOnDoubleClickListener(listener: ((Int) -> Unit)?) {
        this.onDoubleClickListener = listener
    }

    fun setSelectedPosition(position: Int) {
        // Ignores the current position and any out-of-range index, and never calls the item click
        // listener.
        if (position != selectedPosition && position >= 0 && position < childCount) {
            updateSelection(position)
        }
    }


}
