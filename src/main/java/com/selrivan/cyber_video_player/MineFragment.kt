/*
 * Hosts the 我的 page as a Compose view. The fragment builds a ProfileViewModel through a factory
 * and passes it to MineScreen, together with a newly remembered nav controller and the fragment's
 * own lifecycle.
 */
package com.selrivan.cyber_video_player

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.compose.rememberNavController
import com.selrivan.cyber_video_player.network.UserRepository
import com.selrivan.cyber_video_player.ui.page.MineScreen
import com.selrivan.cyber_video_player.viewmodel.ProfileViewModel

// 角色 / Role: 我的 Tab (MineFragment.kt)
// 功能 / Description: 我的页，承载 MineScreen（登录头部、记录 / 收藏 / 喜欢、设置入口）
class MineFragment : Fragment() {
    private val viewModel: ProfileViewModel by viewModels {
        // A factory is needed because the view model's constructor takes a repository. viewModels
        // scopes the instance to this fragment, so it survives the view being recreated.
        viewModelFactory { initializer { ProfileViewModel(UserRepository.getInstance(requireContext())) } }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {
                // 页面重新显示（ON_RESUME）时 MineScreen 刷新观看历史
                MineScreen(viewModel, rememberNavController(), this@MineFragment.lifecycle)
            }
        }
    }
}
