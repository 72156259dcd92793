/*
 * Draws a rounded, pill-shaped bottom bar with one tab per label and highlights the tab whose
 * index equals selected. The caller owns the selection: a tap only reports the tapped index
 * through onSelect, so the highlight moves only when the caller passes a new selected value. Icons
 * are picked by position from NavIcons, so the order of the labels must match the order of the
 * icons.
 */
package id.valviria.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.valviria.ai.ui.theme.ValviriaColors

/**
 * Position matters here: index 0 gets Home and index 4 gets Settings, while History and Arrow are
 * not used in the bar.
 */
private val NavIcons = listOf(IconKind.Home, IconKind.Chat, IconKind.Model, IconKind.Plans, IconKind.Settings)

@Composable
fun BottomNav(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clip and border share this shape so that the outline follows the clipped rounded edge.
    val shape = RoundedCornerShape(34.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 12.dp)
            .height(70.dp)
            .clip(shape)
            .background(ValviriaColors.NavSurface)
            .border(1.dp, Color(0x553D4AA8), shape),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty labels list gives an empty bar, and a selected value outside 0 until
        // labels.size highlights no tab.
        labels.forEachIndexed { index, label ->
            val isSelected = index == selected
            // weight(1f) gives each tab an equal share of the width, and fillMaxHeight makes the
            // whole column the tap target.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable(role = Role.Tab) { onSelect(index) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The accent background is added only for the selected tab, so other tabs keep the
                // same modifier chain with no background.
                Box(
                    modifier = Modifier
                        .size(46.dp, 28.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .then(if (isSelected) Modifier.background(ValviriaColors.Accent) else Modifier),
                    contentAlignment = Alignment.Center,
                ) {
                    // Labels beyond the known icons fall back to the Plans icon
                    LineIcon(NavIcons.getOrNull(index) ?: IconKind.Plans, if (isSelected) Color.White else ValviriaColors.TextMuted, 20.dp)
                }
                Text(text = label, color = if (isSelected) Color.White else ValviriaColors.TextDim, fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp))
            }
        }
    }
}
