/*
 * Holds the fixed Indonesian texts of the account screen as composable lambdas, created once on
 * first use of the object, so every caller gets the same instances.
 */
package id.valviria.ai.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas for the labels and button texts of [AccountScreen].
 */
internal object AccountScreenSingletons {
    /**
     * The three labels take no receiver, matching the shape of a Material3 text field label slot.
     */
    val serverAddressLabel: @Composable () -> Unit = {
        Text("Alamat server")
    }
    val emailLabel: @Composable () -> Unit = {
        Text("Email")
    }
    val passwordLabel: @Composable () -> Unit = {
        Text("Kata sandi (min. 12 karakter, huruf besar/kecil, angka)")
    }
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, which lay out their
     * content in a row.
     */
    val loginButtonText: @Composable RowScope.() -> Unit = {
        Text("Masuk")
    }
    val registerText: @Composable RowScope.() -> Unit = {
        Text("Daftar akun baru")
    }
    val licenseText: @Composable RowScope.() -> Unit = {
        Text("Ambil / perbarui lisensi")
    }
    val logoutText: @Composable RowScope.() -> Unit = {
        Text("Keluar")
    }
    val backText: @Composable RowScope.() -> Unit = {
        Text("Kembali")
    }
}
