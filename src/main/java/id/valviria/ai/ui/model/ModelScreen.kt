/*
 * Compose screen for installing and removing on-device model files. The user picks a file through
 * the system document picker; the result callback reads the reported size and hands `onInstall` a
 * lazy stream opener plus that size, so opening and reading the file is left to the caller.
 * `engineStatus` decides which buttons are enabled or shown. The plan read once from
 * `activePlanForModels` decides whether the Gemma 4 E2B and E4B cards are usable or shown as
 * locked. Each install or remove path first writes `ModelTier(context).paid` and only then calls
 * its callback.
 */
package id.valviria.ai.ui.model

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.valviria.ai.ai.EngineStatus
import id.valviria.ai.ai.MODEL_E4B
import id.valviria.ai.ai.ModelTier
import id.valviria.ai.ai.modelAllowed
import id.valviria.ai.ai.modelNeeds
import id.valviria.ai.ui.components.GlassCard
import id.valviria.ai.ui.components.GradientButton
import id.valviria.ai.ui.components.OutlineButton
import id.valviria.ai.ui.components.ScreenTitle
import id.valviria.ai.ui.label
import id.valviria.ai.ui.theme.ValviriaColors
import java.io.InputStream

/**
 * Layar Model: pilih/pasang/hapus model on-device lewat berkas lokal.
 *
 * [onOpenPlans] diteruskan ke kartu model yang terkunci.
 */
@Composable
fun ModelScreen(
    engineStatus: EngineStatus,
    message: String?,
    onInstall: (() -> InputStream?, Long?) -> Unit,
    onRemove: () -> Unit,
    onDismissMessage: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenPlans: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Remembered without keys, so it is computed once while this screen stays in composition; a
    // plan change made elsewhere is not seen until the screen is composed afresh.
    val activePlan = remember { activePlanForModels(context) }

    // Keyed on `context` and `onInstall`, so a new `onInstall` instance rebuilds the callback. A
    // null `uri`, as when the picker is cancelled, does nothing.
    val onResult = remember(context, onInstall) {
        { uri: Uri? ->
            if (uri != null) {
                val resolver = context.contentResolver
                run {
                    // Ukuran berkas, kalau penyedia melaporkannya; null bila tidak.
                    val size = runCatching {
                        // Only the SIZE column is requested. `runCatching` turns a provider
                        // exception into null, and a row whose SIZE is null also gives null rather
                        // than 0.
                        resolver.query(
                            uri,
                            arrayOf(OpenableColumns.SIZE),
                            null,
                            null,
                            null
                        )?.use { cursor ->
                            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0)
                            else null
                        }
                    }.getOrNull()

                    // The sample-file path writes false before installing, while the two unlocked
                    // cards below write true.
                    ModelTier(context).paid = false
                    // The stream is opened only when `onInstall` calls the lambda.
                    // `openInputStream` may return null, which the parameter type allows.
                    onInstall({ resolver.openInputStream(uri) }, size)
                }
            }
        }
    }
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
        onResult
    )
    // In any of these three states, both the pick and remove buttons are disabled.
    val busy = engineStatus is EngineStatus.Installing ||
            engineStatus is EngineStatus.Loading ||
            engineStatus is EngineStatus.Downloading
    // In every other state, for example Installing, the remove button is hidden rather than
    // disabled.
    val canRemove = engineStatus is EngineStatus.Ready || engineStatus is EngineStatus.Failed

    Column(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenTitle("Model AI")
        Text(
            "Status: ${engineStatus.label()}",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The smart cast to Failed is what gives access to `message` here.
        if (engineStatus is EngineStatus.Failed) {
            Text(
                engineStatus.message,
                color = ValviriaColors.Amber,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
        // The card stays visible while `message` is non-null. Pressing Tutup only calls
        // `onDismissMessage`, so the caller must clear `message` for the card to go away.
        if (message != null) {
            GlassCard(Modifier.fillMaxWidth(), Color(0x554C8DFF)) {
                Text(message, color = Color.White, fontSize = 13.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(10.dp))
                OutlineButton("Tutup", onDismissMessage)
            }
        }

        GlassCard(Modifier.fillMaxWidth(), Color(0x994C8DFF)) {
            Text(
                "Model contoh: Gemma 3 1B (int4)",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Berkas: gemma3-1b-it-int4.litertlm. Ukuran sekitar 529 MB; memori sekitar 1 GB " +
                        "saat berjalan (angka dari halaman model, diukur Google di HP lain, " +
                        "BUKAN di HP ini). Lisensi: Gemma.",
                color = ValviriaColors.TextMuted,
                fontSize = 13.sp,
                lineHeight = 19.sp
            )
            Spacer(Modifier.height(14.dp))
            val onPick = remember(picker) { { picker.launch(arrayOf("*/*")) } }
            GradientButton("Pilih berkas model", onPick, Modifier.fillMaxWidth(), !busy)
            if (canRemove) {
                Spacer(Modifier.height(10.dp))
                // `paid` is reset to false before `onRemove` runs.
                val onRemoveClick = remember(context, onRemove) {
                    {
                        ModelTier(context).paid = false
                        onRemove()
                    }
                }
                OutlineButton("Hapus model dari HP", onRemoveClick, Modifier.fillMaxWidth(), !busy)
            }
        }
        // The E2B check uses a literal id, while E4B uses `MODEL_E4B.id`. When the plan allows it,
        // the download card's callback writes `paid` true before `onInstall`. Otherwise a locked
        // card shows `modelNeeds` and forwards `onOpenPlans`, which may be null.
        if (modelAllowed(activePlan, "gemma4-e2b")) {
            val onDownload = remember(context, onInstall) {
                { open: () -> InputStream?, size: Long? ->
                    ModelTier(context).paid = true
                    onInstall(open, size)
                }
            }
            ModelDownloadCard(onDownload, busy)
        } else {
            LockedModelCard(
                "Gemma 4 E2B",
                modelNeeds("gemma4-e2b"),
                onOpenPlans
            )
        }
        // This mirrors the E2B block: an allowed plan gets a choice card whose callback writes
        // `paid` true before `onInstall`, and any other plan gets a locked card.
        if (modelAllowed(activePlan, MODEL_E4B.id)) {
            val onChoose = remember(context, onInstall) {
                { open: () -> InputStream?, size: Long? ->
                    ModelTier(context).paid = true
                    onInstall(open, size)
                }
            }
            ModelChoiceCard(onChoose, busy)
        } else {
            LockedModelCard(
                "Gemma 4 E4B",
                modelNeeds(MODEL_E4B.id),
                onOpenPlans
            )
        }
        // These last two cards take fixed content from `ComposableSingletonsModelScreen` and do
        // not depend on engine status or plan.
        GlassCard(Modifier.fillMaxWidth(), content = ComposableSingletonsModelScreen.installGuideContent)
        GlassCard(Modifier.fillMaxWidth(), Color(0x55E0A84A), ComposableSingletonsModelScreen.untestedNoticeContent)
    }
}
