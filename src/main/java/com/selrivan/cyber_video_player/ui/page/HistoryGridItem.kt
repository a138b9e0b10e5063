/*
 * Draws one watch-history cell: a rounded grey cover box with a 3:4 width-to-height ratio, the
 * episode total in its bottom-right corner, a one-line title, and the episode the viewer reached.
 * A null cover URL or title becomes an empty string before it reaches the image loader or the
 * text. Taps anywhere in the cell, apart from its bottom gap, go to onClick.
 */
package com.selrivan.cyber_video_player.ui.page

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.ui.widget.EnhancedGlideImage

/**
 * The cell fills its parent's width, and the cover's height follows from that width through the
 * aspect ratio.
 */
@Composable
fun HistoryGridItem(
    video: Video,
    onClick: () -> Unit,
) {
    // This runs on every recomposition, not once per image load.
    Log.i("MineScreen", "load image --- ${video.cover_url ?: ""}")
    // Padding comes before clickable and background, so the 4dp bottom gap is neither clickable
    // nor white.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp)
                .clickable { onClick() }
                .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 封面
        Box(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .aspectRatio(0.75f)
                    .background(Color.Gray),
            contentAlignment = Alignment.TopStart,
        ) {
            // Crop fills the 3:4 box without stretching and cuts off whatever falls outside it.
            // The grey background shows wherever no image is drawn.
            EnhancedGlideImage(
                model = video.cover_url ?: "",
                contentDescription = video.title ?: "",
                modifier = Modifier.fillMaxSize(),
                scale = ContentScale.Crop,
            )

            // Aligned to the cover's bottom-right, then moved 3dp left and 4dp down. offset shifts
            // only where the label is drawn, not the space it takes, and the label stays inside
            // the clipped, rounded box.
            Text(
                "全${video.totalNumber}集",
                modifier =
                    Modifier
                        .offset(x = -3.dp, y = 4.dp)
                        .align(Alignment.BottomEnd)
                        .padding(horizontal = 2.dp),
                color = Color.White,
                fontSize = 10.sp,
            )
        }

        // 标题
        Text(
            text = video.title ?: "",
            modifier =
                Modifier
                    .padding(top = 4.dp)
                    .fillMaxWidth(),
            // 充满容器宽度
            color = Color.Black,
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
        )

        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The shown number is video_index plus 1; for example, 0 reads 观看至1集.
            Text(
                text = "观看至${video.video_index + 1}集",
                modifier =
                    Modifier
                        .padding(bottom = 4.dp)
                        .padding(horizontal = 0.dp)
                        .align(Alignment.TopStart),
                color = Color.Gray,
                fontSize = 10.sp,
                lineHeight = 12.sp,
            )
        }
    }
}
