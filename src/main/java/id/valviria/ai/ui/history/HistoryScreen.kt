package id.valviria.ai.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.valviria.ai.ui.chat.ChatSummary
import id.valviria.ai.ui.components.GlassCard
import id.valviria.ai.ui.components.ScreenTitle
import id.valviria.ai.ui.theme.ValviriaColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Composable daftar riwayat percakapan. Seluruh data masuk lewat [chats] sebagai
 * parameter biasa dan seluruh aksi dilaporkan lewat callback.
 *
 * Tap sebuah entri (area teks judul+tanggal) → [onOpen] dipanggil dengan id entri.
 * "Hapus" punya konfirmasi dua langkah sederhana di dalam composable (tap pertama =
 * ubah label jadi "Yakin hapus?", tap kedua = panggil [onDelete]).
 *
 * Tanggal di-*render* memakai [SimpleDateFormat] dengan locale Bahasa Indonesia.
 */
@Composable
fun HistoryScreen(
    chats: List<ChatSummary>,
    onOpen: (Long) -> Unit,
    onDelete: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Hanya satu entri yang bisa berada di status "tunggu konfirmasi hapus" dalam satu
    // waktu — cukup untuk konfirmasi dua langkah tanpa perlu dialog terpisah.
    var pendingDeleteId by remember { mutableStateOf<Long?>(null) }

    // SimpleDateFormat di-cache lewat `remember` agar tidak dibuat ulang di setiap
    // recompose; memakai locale id-ID.
    val format = remember { SimpleDateFormat("d MMM yyyy, HH:mm", Locale("id", "ID")) }

    // statusBarsPadding sits outside verticalScroll, so the inset stays fixed while the content
    // scrolls. The inner padding scrolls with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenTitle(title = "Riwayat")

        Text(
            "Percakapan disimpan hanya di HP ini (tidak dikirim ke mana pun dan tidak dienkripsi).",
            color = ValviriaColors.TextMuted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )

        if (chats.isEmpty()) {
            Spacer(Modifier.height(24.dp))
            Text(
                "Belum ada percakapan tersimpan.\nPercakapan tersimpan setelah AI menjawab.",
                modifier = Modifier.fillMaxWidth(),
                color = ValviriaColors.TextMuted,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
        }

        // Every entry is composed at once, not lazily. The pending state is keyed by id rather
        // than position, so it still matches the right entry if the list reorders.
        chats.forEach { summary ->
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Area tap "buka percakapan": judul + tanggal, mengisi sisa lebar baris
                    // — tap judul/tanggal = buka.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable(role = Role.Button) { onOpen(summary.id) },
                    ) {
                        // Titles longer than two lines are cut off with no ellipsis.
                        Text(
                            summary.title,
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 2,
                        )
                        Spacer(Modifier.height(4.dp))
                        // updatedAt is taken as epoch milliseconds and shown in the device's
                        // default time zone.
                        Text(
                            format.format(Date(summary.updatedAt)),
                            color = ValviriaColors.TextDim,
                            fontSize = 12.sp,
                        )
                    }

                    // Hapus, dengan konfirmasi dua langkah: tap pertama ubah label jadi
                    // "Yakin hapus?" (warna kemerahan sebagai isyarat aksi destruktif), tap kedua
                    // memanggil [onDelete] untuk entri ini. Area tap berbentuk pil kecil.
                    val confirming = pendingDeleteId == summary.id
                    // Clip comes before clickable so the ripple follows the pill. The inner
                    // padding comes after clickable, so the padded area is tappable too. A 999.dp
                    // radius exceeds the height, which gives fully round ends.
                    Text(
                        if (confirming) "Yakin hapus?" else "Hapus",
                        color = if (confirming) Color(0xFFFF8A80) else ValviriaColors.TextMuted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .padding(start = 12.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .clickable(role = Role.Button) {
                                // `confirming` is read from the last composition, so a tap acts on
                                // the label that was shown. The pending id is cleared before
                                // onDelete, so no stale id is kept if the entry disappears; if it
                                // stays, the button reads "Hapus" again.
                                if (confirming) {
                                    pendingDeleteId = null
                                    onDelete(summary.id)
                                } else {
                                    // Only one id is held, so arming this entry cancels any other
                                    // entry that was waiting for confirmation.
                                    pendingDeleteId = summary.id
                                }
                            }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    )
                }
            }
        }
    }
}
