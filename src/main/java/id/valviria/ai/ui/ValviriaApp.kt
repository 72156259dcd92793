package id.valviria.ai.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import id.valviria.ai.ai.EngineStatus
import id.valviria.ai.license.AutoLicense
import id.valviria.ai.service.KeepAliveService
import id.valviria.ai.ui.access.AccessScreen
import id.valviria.ai.ui.access.HiddenDot
import id.valviria.ai.ui.account.AccountScreen
import id.valviria.ai.ui.chat.ChatScreen
import id.valviria.ai.ui.chat.ChatViewModel
import id.valviria.ai.ui.components.BottomNav
import id.valviria.ai.ui.history.HistoryScreen
import id.valviria.ai.ui.home.HomeScreenV2
import id.valviria.ai.ui.model.ModelScreen
import id.valviria.ai.ui.plans.PlansScreen
import id.valviria.ai.ui.profile.ProfileScreen
import id.valviria.ai.ui.splash.SplashScreen
import id.valviria.ai.ui.theme.ValviriaTheme
import id.valviria.ai.ui.theme.auroraBackground
import kotlinx.coroutines.delay

/** Waktu splash tampil (ms). */
private const val SPLASH_MS = 1200L

/** Tab navigasi utama, berurutan dengan [NavScreens]. */
private val NavLabels = listOf("Beranda", "Chat", "Model", "Paket", "Pengaturan")
/**
 * The order must match NavLabels, because the index reported by BottomNav is used directly into
 * this list.
 */
private val NavScreens = listOf(
    Screen.Home,
    Screen.Chat,
    Screen.Model,
    Screen.Plans,
    Screen.Account,
)

/**
 * Root UI: latar aurora, splash, lalu switch antar layar. Menjaga layanan latar aktif
 * selama AI menjawab / model diunduh atau dipasang.
 */
@Composable
fun ValviriaApp(
    chatViewModel: ChatViewModel = viewModel(factory = ChatViewModel.factory(LocalContext.current)),
) {
    ValviriaTheme {
        // Mulai di Splash (animasi), lalu otomatis ke Home.
        var showSplash by rememberSaveable { mutableStateOf(true) }
        // showSplash is saveable, so after recreation the effect runs again but skips the delay
        // once the splash has already ended.
        LaunchedEffect(Unit) { if (showSplash) { delay(SPLASH_MS); showSplash = false } }

        // Layar aktif; mulai di Beranda.
        var screen by rememberSaveable { mutableStateOf<Screen>(Screen.Home) }

        // Paket yang dipilih di Paket; dibawa ke Account untuk pembayaran, lalu dibersihkan.
        var chosenPlan by rememberSaveable { mutableStateOf<String?>(null) }

        // Collection pauses while the lifecycle is below STARTED, so chatState can be stale until
        // the UI is visible again.
        val chatState by chatViewModel.state.collectAsStateWithLifecycle()

        // Setiap menuju Riwayat, muat ulang riwayat.
        LaunchedEffect(screen) { if (screen == Screen.History) chatViewModel.refreshHistory() }

        // Layanan latar: tetap aktif saat AI menjawab atau model sedang diunduh/dipasang.
        val context = LocalContext.current
        val busy = chatState.isGenerating ||
            chatState.engineStatus is EngineStatus.Installing ||
            chatState.engineStatus is EngineStatus.Downloading

        // Izin notifikasi (Android 13+) untuk notifikasi layanan latar.
        val notifLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { /* hasil diabaikan */ }

        // Keyed on busy, so this runs only when busy flips. The label is read at that moment and
        // is not refreshed while busy stays true. KeepAliveService.set is called for both true and
        // false.
        LaunchedEffect(busy) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. Permission is asked
            // only when busy turns true. A denial is ignored and the service call still runs.
            if (busy && Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // Failures from launch are swallowed so that KeepAliveService.set below always
                // runs.
                runCatching { notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }
            }
            KeepAliveService.set(
                context,
                busy,
                if (chatState.isGenerating) "AI sedang menjawab…" else "Model AI sedang diunduh/dipasang…",
            )
        }

        // Perbarui lisensi sekali saat dibuka.
        LaunchedEffect(Unit) { AutoLicense.refresh(context) }

        // Tombol Kembali di layar selain Beranda → kembali ke Beranda, bukan menutup app.
        BackHandler(enabled = !showSplash && screen != Screen.Home) {
            // Disabled on Beranda and during the splash, so Back there falls through to the system
            // default.
            screen = Screen.Home
        }

        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Tata letak rangka: area konten + bilah navigasi bawah.
            // imePadding mendorong bilah navigasi naik saat keyboard muncul.
            // Latar aurora.
            Box(modifier = Modifier.fillMaxSize().auroraBackground()) {
            if (showSplash) {
                SplashScreen()
            } else {
            // navigationBarsPadding consumes the navigation bar insets first, so imePadding adds
            // only the keyboard height beyond them instead of counting the bar twice.
            Column(modifier = Modifier.fillMaxSize().navigationBarsPadding().imePadding()) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            when (screen) {
                // Starting from Beranda always begins a new session before switching to Chat.
                // History instead opens an existing chat by id.
                Screen.Home -> HomeScreenV2(
                    status = chatState.engineStatus,
                    onStartChat = {
                        chatViewModel.newChat()   // sesi baru dari Beranda
                        screen = Screen.Chat
                    },
                    onOpenModels = { screen = Screen.Model },
                    onOpenPlans = { screen = Screen.Plans },
                    onOpenHistory = { screen = Screen.History },
                    onOpenProfile = { screen = Screen.Profile },
                )
                Screen.Chat -> ChatScreen(
                    chatViewModel = chatViewModel,
                    onBack = { screen = Screen.Home },
                    onNewChat = { chatViewModel.newChat() },
                )
                Screen.History -> HistoryScreen(
                    chats = chatState.chats,
                    onOpen = { id ->
                        chatViewModel.openChat(id)
                        screen = Screen.Chat
                    },
                    onDelete = chatViewModel::deleteChat,
                )
                Screen.Model -> ModelScreen(
                    engineStatus = chatState.engineStatus,
                    message = chatState.modelMessage,
                    onInstall = chatViewModel::installModel,
                    onRemove = chatViewModel::removeModel,
                    onDismissMessage = chatViewModel::clearModelMessage,
                    onOpenPlans = { screen = Screen.Plans },
                )
                Screen.Access -> AccessScreen(
                    onBack = { screen = Screen.Home },
                )
                // Opening Account directly clears any earlier plan. Only choosing a plan passes
                // a new one.
                Screen.Plans -> PlansScreen(
                    onOpenAccount = {
                        chosenPlan = null
                        screen = Screen.Account
                    },
                    onChoosePlan = { plan ->
                        chosenPlan = plan
                        screen = Screen.Account
                    },
                )
                Screen.Account -> AccountScreen(
                    onBack = { screen = Screen.Plans },
                    startPlan = chosenPlan,
                    onOpenModels = { screen = Screen.Model },
                    onOpenHistory = { screen = Screen.History },
                )
                Screen.Profile -> ProfileScreen(
                    onOpenAccount = {
                        chosenPlan = null
                        screen = Screen.Account
                    },
                    onOpenPlans = { screen = Screen.Plans },
                    onOpenModels = { screen = Screen.Model },
                    onOpenHistory = { screen = Screen.History },
                )
            }
            }
            // Sembunyikan di Chat & Aktivasi.
            if (screen != Screen.Chat && screen != Screen.Access) {
                // History, Profile and Access are not tabs, so indexOf returns -1 for them.
                // coerceAtLeast(0) then highlights the first tab, Beranda. Any tab selection also
                // clears the chosen plan.
                BottomNav(
                    labels = NavLabels,
                    selected = NavScreens.indexOf(screen).coerceAtLeast(0),
                    onSelect = { index ->
                        chosenPlan = null
                        screen = NavScreens[index]
                    },
                )
            }
            }
            // Titik tersembunyi menuju Aktivasi; tidak ditampilkan di layar Aktivasi.
            if (screen != Screen.Access) {
                // Drawn after the Column inside the same Box, so it sits above the screen content.
                // statusBarsPadding keeps it below the status bar.
                HiddenDot(
                    onTapsComplete = { screen = Screen.Access },
                    modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding(),
                )
            }
            }
            }
        }
    }
}
