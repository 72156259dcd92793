/*
 * Keeps the payment panel's three button texts as composable lambdas created once, each with a
 * RowScope receiver so it can be passed straight to a Material3 button's content.
 */
package id.valviria.ai.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas for the button texts of [PaymentPanel].
 */
internal object PaymentPanelSingletons {
    val monthlyButtonText: @Composable RowScope.() -> Unit = {
        Text("Beli paket Bulanan")
    }
    val yearlyButtonText: @Composable RowScope.() -> Unit = {
        Text("Beli paket Tahunan")
    }
    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text("Tutup")
    }
}
