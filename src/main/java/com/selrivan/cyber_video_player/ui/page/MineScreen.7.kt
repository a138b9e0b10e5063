package com.selrivan.cyber_video_player.ui.page

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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

// Grid cell that shows a video's cover, its episode count, its title and its episode index.
@Composable
private fun MediaGridItem(
    isSingleVideo: Boolean = true,
    media: Video, onClick: () -> Unit
){
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp)
            .clickable { onClick() }
            .background(Color.White)
    ) {
        // Clipping comes before the gray background, so the placeholder shown while the cover
        // loads also has rounded corners. A 0.75 ratio gives a 3:4 portrait cover.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .aspectRatio(0.75f)
                .background(Color.Gray)
        ) {
            // A single video takes its cover from book_info; otherwise the item's own cover_url is
            // used.
            EnhancedGlideImage(
                url = if(isSingleVideo)  media.book_info?.cover_url ?: "" else media.cover_url ?: "",
                contentDescription = media.title ?: "",
                modifier =  Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )

            // The episode count depends only on whether book_info is present, not on
            // isSingleVideo.
            Text(
                text =  if(media.book_info != null) "全${media.book_info?.video_total}集" else  "全${media.totalNumber}集",
                color = Color.White,
                fontSize = 10.sp,
                modifier = Modifier
                    .offset(x = (-3).dp, y = 4.dp)
                    .align(Alignment.BottomEnd)
                    .padding(horizontal = 2.dp)
            )
        }

        // The title source is the reverse of the cover's: a single video uses its own title,
        // otherwise book_info's.
        Text(
            text = if(isSingleVideo) media.title ?: "" else media.book_info?.title ?: "",
            color = Color.Black,
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
            modifier = Modifier
                .padding(top = 4.dp)
                .fillMaxWidth()
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
        ) {
            // video_index is zero-based, so index 0 shows as episode 1.
            Text(
                text = "第${media.video_index + 1}集",
                lineHeight = 12.sp,
                color = Color.Gray,
                fontSize = 10.sp,
                modifier = Modifier
                    .padding(bottom = 4.dp)
                    .padding(horizontal = 0.dp)
                    .align(Alignment.TopStart)
            )
        }
    }
}
