/*
 * Shows the account screen. While a session token is held, the screen hands off to AccountProfile;
 * otherwise it hands off to AccountLogin. The token, server address, form fields, busy flag and
 * message live in remembered Compose state that the callbacks change, and each change recomposes
 * the screen. A LaunchedEffect copies the token into SessionStore whenever the token or the
 * keep-signed-in choice changes. Network work goes through api(), which checks and saves the
 * server address before it builds a UserApi, and it runs in the screen's coroutine scope.
 * currentStatus turns the stored license into a status sentence.
 */
package id.valviria.ai.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.valviria.ai.license.LICENSE_PUBLIC_KEY_BASE64
import id.valviria.ai.license.LicenseStore
import id.valviria.ai.license.describeLicense
import id.valviria.ai.license.evaluateLicense
import id.valviria.ai.license.verifyLicense
import id.valviria.ai.net.ServerSettings
import id.valviria.ai.net.SessionStore
import id.valviria.ai.net.UserApi
import id.valviria.ai.net.normalizeServerUrl
import id.valviria.ai.ui.components.ScreenTitle
import kotlinx.coroutines.launch

/**
 * startPlan is passed to the profile and login screens; the optional navigation callbacks are
 * passed only to the profile.
 */
@Composable
fun AccountScreen(
    onBack: () -> Unit,
    startPlan: String? = null,
    onOpenModels: (() -> Unit)? = null,
    onOpenHistory: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that one LicenseStore serves every recomposition; status at the first
    // composition and every later license refresh read from it.
    val store = remember { LicenseStore(context) }
    // The saved address is read once; edits stay in this state until api() accepts and stores
    // them.
    val serverUrl = remember { mutableStateOf(ServerSettings(context).url) }

    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }

    // Sesi masuk hanya tetap disimpan bila "Ingat saya" aktif.
    val sessions = remember { SessionStore(context) }
    // Both values are read once when the screen is first composed; a null from load() means signed
    // out.
    val keepSignedIn = remember { mutableStateOf(sessions.keepSignedIn) }
    val token = remember { mutableStateOf(sessions.load()) }
    // Runs again whenever the token or the flag changes. If either is missing, the stored session
    // is cleared, so turning the flag off or logging out removes the persisted token at once.
    // Example: a login with the flag on saves the token; switching the flag off afterwards clears
    // it.
    LaunchedEffect(token.value, keepSignedIn.value) {
        val t = token.value
        if (t != null && keepSignedIn.value) sessions.save(t) else sessions.clear()
    }

    val loading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Computed once at first composition; it is refreshed only where it is reassigned after a
    // license is issued.
    val status = remember { mutableStateOf(currentStatus(store)) }

    // Returns null and sets a message when normalizeServerUrl rejects the typed address. On
    // success it writes the normalized address back to ServerSettings, so the address persists
    // only when some action calls api().
    fun api(): UserApi? {
        val base = normalizeServerUrl(serverUrl.value)
        if (base == null) { message.value = "Alamat server belum benar."; return null }
        ServerSettings(context).url = base
        return UserApi(base)
    }

    // Copied into a local so that the callbacks below capture a fixed non-null token.
    val tok = token.value
    if (tok != null) {
        // An invalid address is passed on as an empty base URL rather than blocking the profile.
        AccountProfile(
            baseUrl = normalizeServerUrl(serverUrl.value) ?: "",
            token = tok,
            store = store,
            startPlan = startPlan,
            onLogout = {
                // Keluar hanya menghapus sesi; lisensi di perangkat tidak ikut terhapus.
                val a = api()
                if (a != null) scope.launch { runCatching { a.logout(tok) } }
                token.value = null
                message.value = "Sudah keluar."
            },
            onBack = onBack,
            onOpenModels = onOpenModels,
            onOpenHistory = onOpenHistory,
            keepSignedIn = keepSignedIn.value,
            onKeepChange = { keepSignedIn.value = it; sessions.keepSignedIn = it },
            onSessionExpired = { token.value = null; message.value = "Sesi berakhir. Silakan masuk lagi." },
        )
        // Returning here keeps the login form from being composed as well.
        return
    }

    // Always true at this point, because the non-null case returned above.
    if (token.value == null) {
        AccountLogin(
            status.value,
            startPlan,
            email.value,
            { email.value = it },
            password.value,
            { password.value = it },
            showPassword.value,
            { showPassword.value = !showPassword.value },
            loading.value,
            message.value,
            {
                // Sets loading before the launch so the form can disable its actions. getOrThrow
                // turns a failed Result into an exception whose message is shown, and finally
                // clears loading on both paths.
                val a = api()
                if (a != null) {
                    loading.value = true; message.value = ""
                    scope.launch {
                        try {
                            // A token assigned here moves the next recomposition into the profile
                            // branch and makes the LaunchedEffect save the session.
                            token.value = a.login(email.value, password.value).getOrThrow()
                        } catch (e: Exception) {
                            // An exception with no message leaves an empty string, which the
                            // message checks treat as nothing to show.
                            message.value = e.message ?: ""
                        } finally {
                            loading.value = false
                        }
                    }
                }
            },
            {
                // Same flow as login, but through register; a successful registration signs the
                // user in directly.
                val a = api()
                if (a != null) {
                    loading.value = true; message.value = ""
                    scope.launch {
                        try {
                            token.value = a.register(email.value, password.value).getOrThrow()
                        } catch (e: Exception) {
                            message.value = e.message ?: ""
                        } finally {
                            loading.value = false
                        }
                    }
                }
            },
            onBack,
        )
        return
    }

    // Tidak tercapai: kedua cabang di atas sudah kembali.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The status text comes from currentStatus and changes only when status is reassigned.
        ScreenTitle("Akun")
        Text(status.value, fontSize = 13.sp, color = Color(0xFFC9D6F0))

        // Every keystroke updates only local state; the value is normalized and saved by api().
        OutlinedTextField(
            value = serverUrl.value,
            onValueChange = { serverUrl.value = it },
            label = { Text("Alamat server") }, singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        // Any startPlan other than "yearly" is labelled as the monthly plan.
        if (token.value == null && startPlan != null) {
            Text(
                "Masuk dulu. Setelah masuk, pembayaran paket " +
                    (if (startPlan == "yearly") "Tahunan" else "Bulanan") + " langsung dimulai.",
                fontSize = 13.sp,
                color = Color(0xFFE0A84A),
            )
        }
        if (token.value == null) {
            OutlinedTextField(
                value = email.value, onValueChange = { email.value = it },
                label = { Text("Alamat surel") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            OutlinedTextField(
                value = password.value, onValueChange = { password.value = it },
                label = { Text("Kata sandi") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                trailingIcon = {
                    TextButton(onClick = { showPassword.value = !showPassword.value }) {
                        Text(if (showPassword.value) "Sembunyi" else "Lihat")
                    }
                },
                visualTransformation = if (showPassword.value) VisualTransformation.None
                                       else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )

            // Disabled while loading, so a second tap cannot launch a parallel login.
            Button(
                onClick = {
                    val a = api()
                    if (a != null) {
                        loading.value = true; message.value = ""
                        scope.launch {
                            try {
                                token.value = a.login(email.value, password.value).getOrThrow()
                            } catch (e: Exception) {
                                message.value = e.message ?: ""
                            } finally {
                                loading.value = false
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value,
            ) {
                Text("Masuk")
            }

            TextButton(
                onClick = {
                    val a = api()
                    if (a != null) {
                        loading.value = true; message.value = ""
                        scope.launch {
                            try {
                                token.value = a.register(email.value, password.value).getOrThrow()
                            } catch (e: Exception) {
                                message.value = e.message ?: ""
                            } finally {
                                loading.value = false
                            }
                        }
                    }
                },
                enabled = !loading.value,
            ) {
                Text("Daftar")
            }
        } else {
            Button(
                onClick = {
                    val a = api()
                    val t = token.value
                    if (a != null && t != null) {
                        loading.value = true; message.value = ""
                        scope.launch {
                            try {
                                // The issued license is kept only if verifyLicense returns a
                                // payload. Otherwise error() throws with the rejection text, which
                                // the catch shows, and store.license keeps its previous value.
                                store.license = a.issueLicense(t, store.deviceId()).getOrThrow()
                                    .takeIf { verifyLicense(it, LICENSE_PUBLIC_KEY_BASE64) != null }
                                    ?: error("Lisensi dari server tidak sah dan ditolak.")
                                // Recomputed only after a license is stored, so the text matches
                                // the new license.
                                status.value = currentStatus(store)
                            } catch (e: Exception) {
                                message.value = e.message ?: ""
                            } finally {
                                loading.value = false
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value,
            ) {
                Text("Perbarui lisensi")
            }
            token.value?.let { t ->
                PaymentPanel(
                    normalizeServerUrl(serverUrl.value) ?: "",
                    t,
                    {
                        // The payment callback issues and checks a license the same way but never
                        // sets loading, so other buttons stay enabled while it runs.
                        val a = api()
                        if (a != null) {
                            scope.launch {
                                try {
                                    store.license = a.issueLicense(t, store.deviceId()).getOrThrow()
                                        .takeIf { verifyLicense(it, LICENSE_PUBLIC_KEY_BASE64) != null }
                                        ?: error("Lisensi dari server tidak sah dan ditolak.")
                                    status.value = currentStatus(store)
                                } catch (e: Exception) {
                                    message.value = e.message ?: ""
                                }
                            }
                        }
                    },
                    startPlan,
                )
            }
            // The server logout runs in the background and runCatching swallows its failure. The
            // local token is cleared right away in either case.
            TextButton(onClick = {
                val a = api()
                val t = token.value
                if (a != null && t != null) scope.launch { runCatching { a.logout(t) } }
                token.value = null
                message.value = "Sudah keluar."
            }) {
                Text("Keluar")
            }
        }

        // Messages hold both errors and notices such as the logout confirmation, and they are
        // shown in the same colour.
        if (message.value.isNotEmpty()) {
            Text(message.value, fontSize = 13.sp, color = Color(0xFFE0A84A))
        }
        Spacer(Modifier.height(4.dp))
        // Always shown, so the user can leave in every state.
        TextButton(onClick = onBack) { Text("Kembali") }
    }
}

/** Menyatakan status lisensi di perangkat ini dengan bahasa yang bisa dimengerti. */
internal fun currentStatus(store: LicenseStore): String {
    // With no stored license, the function returns before any verification.
    val license = store.license ?: return "Paket Gratis. Belum ada lisensi di perangkat ini."
    if ("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAELIh4WbdIc/KWGsZDyc9IXUTDJt2xnYdiZx4p4ln4aCcgqYooCLA/8KzPb0SQ/mR/ndPXA3mh+EVf+D/dk8+OzQ==".isBlank()) {
        return "Lisensi ada, tetapi kunci publik belum dipasang sehingga belum bisa diperiksa."
    }
    // verifyLicense yields a payload or null, and null is reported as an invalid license with the
    // free plan in use.
    val payload = verifyLicense(
        license,
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAELIh4WbdIc/KWGsZDyc9IXUTDJt2xnYdiZx4p4ln4aCcgqYooCLA/8KzPb0SQ/mR/ndPXA3mh+EVf+D/dk8+OzQ==",
    ) ?: return "Lisensi tidak sah. Aplikasi memakai paket Gratis."
    // Whole seconds, truncated: 5999 ms gives 5. The same value goes to touch, evaluateLicense and
    // describeLicense.
    val now = System.currentTimeMillis() / 1000
    // store.touch(now) runs on every status computation, before evaluation, and its result is the
    // third argument.
    val state = evaluateLicense(payload, now, store.touch(now))
    // The plan and expiry both come from the verified payload, never from unverified data.
    return describeLicense(payload.plan, state, payload.exp, now)
}
