/*
 * Lets an operator sign in to a chosen server and then edit the plan prices stored there.
 * AccessScreen holds all the screen state: the server address (persisted through ServerSettings),
 * the credentials, an in-memory session token and the list of editable plans. A null token shows
 * the login form, and a set token shows the price panel. Each network call goes through the local
 * api() helper, which validates and saves the address before building a ValviriaApi client, and
 * runs in the composition's coroutine scope while busy disables the buttons. PriceEditor renders
 * one plan and hands a parsed amount and renewal flag back to AccessScreen, which sends it to the
 * server and reloads the plans.
 */
package id.valviria.ai.ui.access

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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import id.valviria.ai.net.ValviriaApi
import id.valviria.ai.net.PlanInfo
import id.valviria.ai.net.ServerSettings
import id.valviria.ai.net.formatRupiah
import id.valviria.ai.net.normalizeServerUrl
import id.valviria.ai.net.parseRupiah

import kotlinx.coroutines.launch

/**
 * Verifikasi akses + pengaturan harga paket.
 *
 * Operator memasukkan alamat server lalu login admin; setelah itu harga paket yang boleh diubah
 * bisa disimpan ke server.
 */
@Composable
fun AccessScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // remember keeps one ServerSettings per composition instead of rebuilding it on every
    // recomposition, and its url seeds the address field below.
    val settings = remember { ServerSettings(context) }
    val scope = rememberCoroutineScope()

    var serverUrl by rememberSaveable { mutableStateOf(settings.url) }

    var email by rememberSaveable { mutableStateOf("") }
    // The password uses plain remember rather than rememberSaveable, so it is not written into
    // saved instance state and is lost on configuration changes.
    var password by remember { mutableStateOf("") }

    // Token sesi hidup di memori saja.
    var token by remember { mutableStateOf<String?>(null) }
    // Holds only plans whose editable flag is true. Both the login path and the reload after a
    // save apply that filter, so the panel lists only editable plans.
    val plans = remember { mutableStateOf(emptyList<PlanInfo>()) }

    // Set before each login or save request and cleared when its coroutine ends. While true, it
    // disables the login and save buttons so a second request cannot start on top of the first.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Picks the message colour: true uses the error colour, and false uses the primary colour,
    // which is shown after a successful save.
    var messageIsError by remember { mutableStateOf(true) }

    // Returns null and shows an error when normalizeServerUrl rejects the address. Otherwise it
    // stores the normalized form both in ServerSettings and in the field, so the user sees the
    // exact address in use.
    fun api(): ValviriaApi? {
        val chosen = normalizeServerUrl(serverUrl)
        if (chosen == null) {
            message = "Alamat server harus diawali http:// atau https://"
            messageIsError = true
            return null
        }
        settings.url = chosen
        serverUrl = chosen
        return ValviriaApi(chosen)
    }

    Column(
        modifier =
            modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // Setting the token after a successful plan fetch switches this column to the price panel
        // on the next recomposition.
        if (token == null) {
            Text("Verifikasi akses", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = serverUrl,
                onValueChange = {
                    serverUrl = it
                    message = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Bisa operator NAT (host:port:pin) maupun relay") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))

            OutlinedTextField(
                value = email,
                onValueChange = {
                    email = it
                    message = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))

            OutlinedTextField(
                value = password,
                onValueChange = {
                    password = it
                    message = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Kata sandi") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
            Spacer(Modifier.height(16.dp))

            // The email must be non-blank, but the password only needs to be non-empty, so a
            // password made of spaces still enables the button. The email is trimmed only when it
            // is sent.
            val canSubmit = !busy && email.isNotBlank() && password.isNotEmpty() && serverUrl.isNotBlank()
            Button(
                onClick = {
                    val client = api() ?: return@Button
                    busy = true
                    message = null
                    scope.launch {
                        val result = client.login(email.trim(), password)
                        // Kata sandi dibersihkan setelah login selesai, apa pun hasilnya.
                        password = ""
                        // A successful login alone does not open the panel. The token is stored
                        // only if the follow-up adminPlans call also succeeds, so a failed plan
                        // fetch leaves the user on the login form with that error shown.
                        result.onSuccess { sessionToken ->
                            client.adminPlans(sessionToken)
                                .onSuccess {
                                    plans.value = it.filter { plan -> plan.editable }
                                    token = sessionToken
                                }.onFailure { e ->
                                    message = e.message
                                    messageIsError = true
                                }
                        }.onFailure { e ->
                            message = e.message
                            messageIsError = true
                        }
                        // Runs after both the success and the failure branches, so the button
                        // enables again whatever the outcome.
                        busy = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit,
            ) {
                Text(if (busy) "Memeriksa…" else "Masuk")
            }
        } else {
            Text("Atur harga paket", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(4.dp))
            Text(
                "Harga disimpan di server dan langsung tampil di halaman Paket. Setiap perubahan tercatat.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // Each plan gets its own PriceEditor, and its saved text state is keyed by plan.code,
            // so typed input stays with the right plan when the list is reloaded or reordered.
            for (plan in plans.value) {
                Spacer(Modifier.height(16.dp))
                PriceEditor(
                    plan = plan,
                    busy = busy,
                    onSave = { priceIdr, includeRenewals ->
                        val client = api() ?: return@PriceEditor
                        val session = token ?: return@PriceEditor
                        busy = true
                        message = null
                        scope.launch {
                            // The token is read when the button is pressed, so a logout while the
                            // request runs does not take it away.
                            client.setPrice(session, plan.code, priceIdr, includeRenewals)
                                .onSuccess {
                                    // Refetching after a save updates the "Harga sekarang" line
                                    // with the server's value. A failed refetch is ignored and
                                    // keeps the old list, and the success message is shown either
                                    // way.
                                    client.adminPlans(session).onSuccess { plans.value = it.filter { p -> p.editable } }
                                    message = "${plan.name}: harga disimpan (${formatRupiah(priceIdr)})."
                                    messageIsError = false
                                }.onFailure { e ->
                                    message = e.message
                                    messageIsError = true
                                }
                            busy = false
                        }
                    },
                )
            }

            Spacer(Modifier.height(16.dp))
            TextButton(
                onClick = {
                    val stale = token
                    token = null
                    plans.value = emptyList()
                    // Sesi server dibereskan sekali jalan; gagal di sisi sini tak mengembalikan
                    // panel — token sudah dilupakan dari memori HP.
                    if (stale != null) {
                        scope.launch {
                            // If the address no longer validates, api() returns null and shows its
                            // error, and no logout request is sent.
                            api()?.logout(stale)
                        }
                    }
                },
            ) {
                Text("Keluar")
            }
        }

        // The message area sits outside the token branch, so it shows login, save and address
        // errors in either mode.
        message?.let {
            Spacer(Modifier.height(12.dp))
            Text(
                it,
                color = if (messageIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(8.dp))
        // Going back does not clear the token itself. Because the token is held with remember, it
        // is discarded when this composable leaves the composition.
        TextButton(onClick = onBack) {
            Text("Kembali")
        }
    }
}

/**
 * Kartu pengatur harga satu paket. `amount` bernilai null selama teks belum berupa angka — tombol
 * Simpan dan supporting text dihitung dari nilai ini.
 */
@Composable
private fun PriceEditor(
    plan: PlanInfo,
    busy: Boolean,
    onSave: (priceIdr: Long, includeRenewals: Boolean) -> Unit,
) {
    // Both saveables are keyed by plan.code, and priceText starts empty, so the field never comes
    // pre-filled with the current price.
    var priceText by rememberSaveable(plan.code) { mutableStateOf("") }
    var includeRenewals by rememberSaveable(plan.code) {
        // The checkbox starts ticked only when renewalPolicy equals "include_renewals". Any other
        // value, including null, starts it unticked.
        mutableStateOf(plan.renewalPolicy == "include_renewals")
    }
    // Recomputed on every recomposition from the current text. A null result disables the save
    // button.
    val amount = parseRupiah(priceText)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(plan.name, style = MaterialTheme.typography.titleMedium)
        // A plan with no price yet shows the text "belum ditetapkan" instead of a formatted
        // amount.
        val current = plan.price?.let { formatRupiah(it) } ?: "belum ditetapkan"
        Text("Harga sekarang: $current", style = MaterialTheme.typography.bodySmall)

        OutlinedTextField(
            value = priceText,
            onValueChange = { priceText = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Harga baru (Rp)") },
            supportingText = {
                if (priceText.isNotBlank() && amount == null) {
                    // The hint and the error outline appear only for non-blank text that does not
                    // parse, so an empty field is never flagged.
                    Text("Isi angka bulat, mis. 15000")
                }
            },
            isError = priceText.isNotBlank() && amount == null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = includeRenewals, onCheckedChange = { includeRenewals = it })
            Text("Berlaku juga untuk perpanjangan pelanggan lama", style = MaterialTheme.typography.bodySmall)
        }

        // Disabled while any request on the screen is running, because busy is shared by every
        // editor and by the login button.
        val canSave = !busy && amount != null
        Button(
            onClick = { amount?.let { onSave(it, includeRenewals) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSave,
        ) {
            Text("Simpan harga ${plan.name}")
        }
    }
}
