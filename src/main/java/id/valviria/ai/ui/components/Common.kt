/*
 * Shared building blocks for the Valviria screens: a glass card, primary and outlined buttons, a
 * screen title and a status dot. Each one fixes its own shape, colours and text sizes from
 * ValviriaColors, so callers pass only content, text, a click handler and, where offered, a
 * modifier and an enabled flag. GradientButton wraps a TextButton in a clipped accent box, so the
 * visible button and the click target share one rounded shape.
 */
package id.valviria.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.valviria.ai.ui.theme.ValviriaColors

/** Kartu kaca: latar tembus pandang dengan garis tepi [color]. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    color: Color = ValviriaColors.GlassBorder,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The card reuses one shape for the clip and the border, so the outline follows the clipped
    // edge.
    val shape = RoundedCornerShape(22.dp)
    // Padding comes last in the chain, so the 18dp inset sits inside the border and the content
    // never touches the outline.
    Column(
        modifier = modifier.clip(shape).background(ValviriaColors.Glass).border(1.dp, color, shape).padding(18.dp),
        content = content,
    )
}

/** Tombol utama dengan gradasi aksen; redup saat tidak aktif. */
@Composable
fun GradientButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val shape = RoundedCornerShape(16.dp)
    // The box fixes the 52dp height and the accent fill. The caller's modifier comes first, so it
    // can set the width and position but is followed by these settings.
    Box(
        modifier = modifier.height(52.dp).clip(shape).background(ValviriaColors.Accent)
            .alpha(if (enabled) 1f else 0.45f),
        contentAlignment = Alignment.Center,
    ) {
        // The inner TextButton gets the same shape and the enabled flag, so a disabled button
        // ignores clicks as well as looking dimmed.
        TextButton(onClick = onClick, enabled = enabled, shape = shape) {
            Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Tombol sekunder bergaris tepi. */
@Composable
fun OutlineButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = ValviriaColors.Cyan),
    ) { Text(text, fontSize = 14.sp) }
}

/** Judul layar. */
@Composable
fun ScreenTitle(title: String) {
    Text(title, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
}

/** Titik status berwarna. */
@Composable
fun StatusDot(color: Color) {
    // Clipping a 10dp square to CircleShape produces the round dot, which is filled with the
    // caller's colour.
    Box(Modifier.size(10.dp).clip(CircleShape).background(color))
}
