/*
 * Renders the category chip for one lazy-list position by looking the category up in items by
 * index and marking it selected when it equals selectedCategory's current value. Reading that
 * State during composition makes a change of selection recompose the chip.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.selrivan.cyber_video_player.viewmodel.DramaViewModel

class DramaScreenCategoryChipItem(private val items: List<String>, private val viewModel: DramaViewModel, private val selectedCategory: State<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        CategoryChip(
            category = category,
                        isSelected = selectedCategory.value == category,
                        viewModel = viewModel
                    )
    }
}
