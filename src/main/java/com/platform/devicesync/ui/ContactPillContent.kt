/*
 * Draws a contact tile's content: a centered single-line label with one badge at the top-end
 * corner. The badge is either an error-colored missed-call counter or a small presence dot. Any
 * pending missed call hides the presence dot.
 */
package com.platform.devicesync.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ContactPillContent(
    label: String,
    fontSize: TextUnit,
    missedCallCount: Int,
    isBusy: Boolean,
    presenceStatus: String,
    isOnline: Boolean,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // One line with no soft wrap and an ellipsis keeps a long label from growing past the
        // tile.
        Text(
            label,
            modifier = Modifier.align(Alignment.Center),
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
        if (missedCallCount > 0) {
            // Missed-call counter badge
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 4.dp, end = 4.dp)
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.error),
                contentAlignment = Alignment.Center,
            ) {
                // Counts above 9 show as "9+", so 12 becomes "9+" while 9 stays "9", keeping the
                // text short inside the 24 dp circle.
                Text(
                    if (missedCallCount > 9) "9+" else "$missedCallCount",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        } else {
            // Presence dot: busy, unreachable, online or offline
            val badgeColor = when {
                // Checks run top to bottom, so busy beats unreachable and unreachable beats
                // online; for example, busy and online together give the error color.
                isBusy -> MaterialTheme.colorScheme.error
                // Exact string match; any other presence value falls through to the online flag.
                presenceStatus == "unreachable" -> MaterialTheme.colorScheme.secondary
                isOnline -> MaterialTheme.colorScheme.tertiary
                else -> MaterialTheme.colorScheme.outline
            }
            // Smaller and inset further from the edge than the counter badge.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 6.dp, end = 8.dp)
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(badgeColor),
            )
        }
    }
}
