/*
 * Serves a list of ready-made fragment instances to a ViewPager2. setFragments replaces the whole
 * list and notifies the pager, whose pages then come from the new instances.
 */
package com.selrivan.cyber_video_player

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class ViewPagerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
    private val fragments = mutableListOf<Fragment>()

    fun setFragments(list: List<Fragment>) {
        fragments.clear()
        fragments.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = fragments.size

    override fun createFragment(position: Int): Fragment = fragments[position]

    // Ids follow the fragment, not its position, so a new list's pages replace the old ones.
    override fun getItemId(position: Int): Long = fragments[position].hashCode().toLong()

    /**
     * ViewPager2 uses this to decide which existing fragments to keep, and an id matches only when
     * a fragment in the current list has that hashCode.
     */
    override fun containsItem(itemId: Long): Boolean = fragments.any { it.hashCode().toLong() == itemId }
}
