/*
 * Supplies two fixed composable lambdas for the model screen's cards: a numbered guide for
 * obtaining and picking the model file, and an amber notice. Neither reads any state. Both draw
 * into the caller's ColumnScope, so width, padding and background come from the enclosing card.
 */
package id.valviria.ai.ui.model

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.valviria.ai.ui.theme.ValviriaColors

/**
 * The guide's five steps are one string joined with line breaks inside a single Text. The 19 sp
 * line height keeps the wrapped lines readable. Step 4 names the button label shown on this
 * screen.
 */
object ComposableSingletonsModelScreen {

    /** Isi kartu petunjuk cara memasang berkas model. */
    val installGuideContent: @Composable ColumnScope.() -> Unit = {
        Text("Cara memasang", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(
            "1. Pastikan ruang kosong di HP minimal 1,5 GB (berkas disalin sekali ke penyimpanan aplikasi).\n" +
                "2. Buka browser di HP, masuk ke akun Hugging Face Anda, lalu buka halaman litert-community/Gemma3-1B-IT.\n" +
                "3. Baca dan setujui lisensi Gemma, lalu unduh berkas gemma3-1b-it-int4.litertlm.\n" +
                "4. Kembali ke sini, tekan \"Pilih berkas model\", dan pilih berkas tadi.\n" +
                "5. Setelah terpasang, berkas hasil unduhan di folder Download boleh dihapus.",
            color = ValviriaColors.TextMuted,
            fontSize = 12.sp,
            lineHeight = 19.sp,
        )
    }

    /** Isi kartu peringatan bahwa fitur ini belum diuji. */
    val untestedNoticeContent: @Composable ColumnScope.() -> Unit = {
        Text(
            "Fitur ini baru dibuat dan belum diuji di HP. Kecepatan dan kualitas jawaban belum diketahui.",
            color = ValviriaColors.Amber,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}
