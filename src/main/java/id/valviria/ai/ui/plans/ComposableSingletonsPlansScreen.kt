/*
 * Holds top-level composable lambdas that emit fixed Indonesian labels, each with a RowScope
 * receiver so it fits Row-based slot content.
 */
package id.valviria.ai.ui.plans

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Constant button label lambdas for the plans screen. */
internal val pilihBulananLambda: @Composable RowScope.() -> Unit =
    { Text("Pilih Bulanan dan bayar") }

internal val pilihTahunanLambda: @Composable RowScope.() -> Unit =
    { Text("Pilih Tahunan dan bayar") }

/**
 * Created once at top level, so every composition reuses this same instance.
 */
internal val akunDanLisensiLambda: @Composable RowScope.() -> Unit =
    { Text("Akun dan lisensi") }
