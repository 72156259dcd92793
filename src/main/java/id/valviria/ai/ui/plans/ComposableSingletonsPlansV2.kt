/*
 * Provides shared composable lambdas for plan-card slots: three icon emitters and a two-line
 * free-tier text block, each created once at top level.
 */
package id.valviria.ai.ui.plans

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val giftIconLambda: @Composable () -> Unit = { GiftIcon() }

/**
 * Emits two Text nodes with no wrapping layout, so the caller's container decides how the 22 sp
 * title and 14 sp line are arranged.
 */
internal val gratisLambda: @Composable () -> Unit = {
    Text(
        "Gratis",
        color = Color.White,
        fontSize = 22.sp,
        fontWeight = FontWeight.ExtraBold
    )
    Text(
        "[Isi dan batas belum ditentukan]",
        color = Color(0xFFDCE6FF),
        fontSize = 14.sp,
        lineHeight = 20.sp
    )
}

internal val diamondIconLambda: @Composable () -> Unit = { DiamondIcon() }

internal val crownIconLambda: @Composable () -> Unit = { CrownIcon() }
