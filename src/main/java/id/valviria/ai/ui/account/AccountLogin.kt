/*
 * Renders a dark-themed login and registration form whose email, password, visibility flag, busy
 * flag and server message are all owned by the caller, while the composable keeps only the mode
 * flag, the confirm-password text and a local error string. Edits flow straight up through the
 * change callbacks, and each edit also clears the local error. Tapping the main button runs
 * client-side checks in a fixed order and calls onRegister or onLogin only when every check
 * passes. Small private helpers supply the field colours, the rule checklist rows and three vector
 * icons drawn on a Canvas.
 */
package id.valviria.ai.ui.account

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.valviria.ai.ui.components.GradientButton
import id.valviria.ai.ui.components.ValviriaLogoMark
import id.valviria.ai.ui.theme.ValviriaColors

// Explicit white/grey content colours for the dark background.
private val FieldShape = RoundedCornerShape(16.dp)

/** Login + register screen. Only UI state (mode, confirm password, validation
 *  message) lives here; the actual login/register is done by [onLogin]/[onRegister]. */
@Composable
fun AccountLogin(
    status: String,
    /** Plan chosen before logging in ("yearly" or otherwise monthly); shows a notice
     *  that payment starts after login. */
    startPlan: String?,
    email: String,
    onEmailChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    showPassword: Boolean,
    onToggleShowPassword: () -> Unit,
    busy: Boolean,
    message: String,
    onLogin: () -> Unit,
    onRegister: () -> Unit,
    onBack: () -> Unit,
) {
    // Held with remember only, so the mode resets to login whenever this composable leaves the
    // composition; email and password survive a mode switch because the caller owns them.
    var isRegister by remember { mutableStateOf(false) }
    // Local rather than hoisted because only the client-side match check reads it; it is never
    // passed to onRegister.
    var confirmPassword by remember { mutableStateOf("") }
    // Validation feedback set only when the user taps the button and cleared
    // on any edit. Checked locally before any callback is invoked.
    var errorMessage by remember { mutableStateOf("") }

    // Register-mode password rules; each met rule shows a green tick.
    val hasMinLength = password.length >= 12
    // Char.isUpperCase and the checks below are Unicode-aware, so non-ASCII letters and digits
    // also satisfy these rules.
    val hasUpper = password.any { it.isUpperCase() }
    val hasLower = password.any { it.isLowerCase() }
    val hasDigit = password.any { it.isDigit() }
    // All four must hold: "Abcdefghijk1" is 12 chars with upper, lower and digit, so it is valid;
    // "abcdefghijk1" fails only hasUpper. These rules gate only register mode; login accepts any
    // non-empty password.
    val passwordValid = hasMinLength && hasUpper && hasLower && hasDigit

    // The email check uses isNotBlank but the password check uses isNotEmpty, so a password of
    // spaces enables the button while an all-space email does not.
    val canSubmit = !busy && email.isNotBlank() && password.isNotEmpty() &&
        (!isRegister || confirmPassword.isNotEmpty())

    // One 28dp shape is shared by the card's clip and its gradient border so the two corners line
    // up exactly.
    val shape = RoundedCornerShape(28.dp)
    // verticalScroll keeps the register fields and checklist reachable on short screens or with
    // the keyboard open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // greeting card — logo + title + purpose.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(Color(0xCC0F1426))
                .border(
                    1.5.dp,
                    Brush.linearGradient(listOf(ValviriaColors.Cyan, ValviriaColors.Violet)),
                    shape,
                )
                .padding(horizontal = 18.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A 72dp circle around a 40dp mark leaves a 16dp ring on every side inside the 2dp
            // gradient border.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF0F1426))
                    .border(
                        2.dp,
                        Brush.linearGradient(listOf(ValviriaColors.Cyan, ValviriaColors.Violet)),
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // ValviriaLogoMark is given its size as the only argument here.
                ValviriaLogoMark(40.dp)
            }
            // Title + purpose as plain text header.
            Text(
                if (isRegister) "Buat akun" else "Akun",
                color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
            )
            // The status text appears only in login mode; switching to register replaces it until
            // the user switches back.
            Text(
                // Login: the status line. Register: a plain instruction.
                if (isRegister) "Isi email dan buat kata sandi. Setelah itu Anda langsung masuk."
                else status,
                color = ValviriaColors.TextMuted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
            )
            // The plan notice shows in both modes whenever a plan was picked before login.
            if (startPlan != null) {
                // Only the exact string "yearly" yields the yearly label; any other non-null value
                // falls through to the monthly label.
                Text(
                    "Masuk dulu. Setelah masuk, pembayaran paket " +
                        (if (startPlan == "yearly") "Tahunan" else "Bulanan") + " langsung dimulai.",
                    color = ValviriaColors.Amber, fontSize = 13.sp,
                    textAlign = TextAlign.Center, lineHeight = 18.sp,
                )
            }
        }

        // Password visibility toggle; its content description follows the current state.
        val eyeTint = ValviriaColors.TextMuted
        // Built once as a lambda and used only as the password field's trailing icon; the confirm
        // field has no toggle but still follows the same showPassword flag.
        val eyeToggle: @Composable () -> Unit = {
            Box(
                // 44dp touch target.
                modifier = Modifier
                    .size(44.dp)
                    .clickable(role = Role.Button, onClick = onToggleShowPassword)
                    .semantics {
                        // The description names the action a tap will perform, so it flips
                        // together with showPassword.
                        contentDescription = if (showPassword) "Sembunyikan kata sandi" else "Lihat kata sandi"
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Drawn eye glyph, slashed while the password is hidden.
                EyeIcon(eyeTint, slashed = !showPassword)
            }
        }
        // Email field (used for both login and register).
        OutlinedTextField(
            value = email,
            onValueChange = { onEmailChange(it); errorMessage = "" },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            placeholder = null,
            leadingIcon = { MailIcon(color = ValviriaColors.TextMuted) },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next,
            ),
            shape = FieldShape, colors = fieldColors(), singleLine = true,
        )
        // Password field — padlock + eye toggle.
        OutlinedTextField(
            value = password,
            onValueChange = { onPasswordChange(it); errorMessage = "" },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Kata sandi") },
            leadingIcon = { LockIcon(color = ValviriaColors.TextMuted) },
            trailingIcon = eyeToggle,
            visualTransformation = if (showPassword) VisualTransformation.None
            else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = if (isRegister) ImeAction.Next else ImeAction.Done,
            ),
            singleLine = true, shape = FieldShape, colors = fieldColors(),
        )

        // Register-only: confirm the password + a live rule checklist.
        if (isRegister) {
            // Confirm password — lock icon, no visibility toggle.
            OutlinedTextField(
                value = confirmPassword,
                onValueChange = { confirmPassword = it; errorMessage = "" },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Ulangi kata sandi") },
                leadingIcon = { LockIcon(color = ValviriaColors.TextMuted) },
                visualTransformation = if (showPassword) VisualTransformation.None
                else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                singleLine = true, shape = FieldShape, colors = fieldColors(),
            )
            // Each row is recomputed on every recomposition from the current password, so the
            // ticks update as the user types.
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Only the password is checked by these rows; whether the confirm text matches is
                // checked only on button tap.
                Text("Kata sandi harus:", color = ValviriaColors.TextMuted, fontSize = 12.sp)
                // Mirrors hasMinLength exactly: 11 characters stays neutral, 12 turns green.
                Rule(hasMinLength, "minimal 12 karakter")
                // Upper and lower case share one row, so it turns green only when both are
                // present.
                Rule(hasUpper && hasLower, "ada huruf besar dan huruf kecil")
                // Any digit anywhere in the password satisfies this row.
                Rule(hasDigit, "ada angka")
            }
        }

        // Local validation wins; otherwise show the server/status message.
        val successMsg = errorMessage.isEmpty() &&
            (message.startsWith("Berhasil") || message.startsWith("Akun dibuat") ||
                message.startsWith("Sudah keluar") || message.startsWith("Sesi berakhir"))
        // A local error hides the caller's message until the next edit or mode switch clears it.
        val shown = if (errorMessage.isNotEmpty()) errorMessage else message
        // Nothing is drawn when both strings are empty, so no blank gap is reserved.
        if (shown.isNotEmpty()) {
            // When the local error is shown, successMsg is false, so it always uses the red tint;
            // a caller message uses amber only when it starts with one of the four listed
            // prefixes.
            Text(
                shown,
                color = if (successMsg) ValviriaColors.Amber else Color(0xFFFF8A80),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
            )
        }

        // canSubmit is passed as enabled; the checks inside onClick run only when the button is
        // actually tapped.
        GradientButton(
            text = when {
                // busy is tested first, so the waiting label wins over both mode labels.
                busy -> "Mohon tunggu..."
                // The label alone shows the mode; the same onClick serves both modes.
                isRegister -> "Daftar"
                else -> "Masuk"
            },
            onClick = {
                // Client-side validation runs only on button tap, in order.
                when {
                    // This check runs in both modes and comes first, so an email without "@" hides
                    // any password error; "nama@x" passes because only the presence of "@" is
                    // tested.
                    !email.contains("@") ->
                        errorMessage = "Isi email dengan benar, contoh: nama@gmail.com."
                    // Runs before the match check, so a weak password that also differs from its
                    // confirmation reports only the rule failure.
                    isRegister && !passwordValid ->
                        errorMessage = "Kata sandi belum memenuhi syarat di atas."
                    // Plain string equality, so a trailing space in either field counts as a
                    // mismatch.
                    isRegister && password != confirmPassword ->
                        errorMessage = "Kedua kata sandi tidak sama. Ketik ulang dengan teliti."
                    else -> {
                        // Clears any earlier local error so the caller's message becomes visible
                        // for this attempt.
                        errorMessage = ""
                        // The callbacks take no arguments; the caller already holds email and
                        // password through the change callbacks.
                        if (isRegister) onRegister() else onLogin()
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = canSubmit,
        )

        // Switches between login and register mode.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0x0DFFFFFF))
                .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(18.dp))
                .clickable(role = Role.Button) {
                    // Toggling keeps email and password but drops confirmPassword, so returning to
                    // register always starts with an empty confirm field.
                    isRegister = !isRegister
                    // The error is cleared as well, because a message from one mode can be wrong
                    // in the other.
                    confirmPassword = ""; errorMessage = ""
                }
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) takes the leftover width so the chevron stays pinned to the row's end.
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    if (isRegister) "Sudah punya akun?" else "Belum punya akun?",
                    color = ValviriaColors.TextMuted, fontSize = 13.sp,
                )
                // Names the mode a tap switches to, the opposite of the current one.
                Text(
                    if (isRegister) "Masuk ke akun" else "Daftar akun baru",
                    color = ValviriaColors.Cyan, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
            }
            // Decorative only; the whole Row is the click target.
            Text("›", color = ValviriaColors.Cyan, fontSize = 24.sp)
        }
        // onBack is forwarded unchanged; no local state is reset before it runs.
        TextButton(onClick = onBack) {
            Text("Kembali ke 'valviria'", color = ValviriaColors.TextMuted)
        }
        // Adds bottom room so the last button is not flush with the scroll end.
        Spacer(Modifier.height(8.dp))
    }

}

// Outlined field colours for the dark background.
@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedContainerColor = Color(0x14FFFFFF),
    unfocusedContainerColor = Color(0x0DFFFFFF),
    cursorColor = ValviriaColors.Cyan,
    focusedBorderColor = ValviriaColors.Cyan,
    unfocusedBorderColor = Color(0x33FFFFFF),
    focusedLabelColor = ValviriaColors.Cyan,
    unfocusedLabelColor = ValviriaColors.TextMuted,
)

// A password-rule checklist line: green "✓" once met, neutral "○" until then.
@Composable
private fun Rule(ok: Boolean, text: String) {
    // The symbol and colour both depend on ok, so a met rule is shown by shape as well as colour.
    Text(
        (if (ok) "✓ " else "○ ") + text,
        color = if (ok) Color(0xFF7EE0A1) else ValviriaColors.TextMuted,
        fontSize = 12.sp,
    )
}

// ── Drawn line icons. clearAndSetSemantics{} hides them from accessibility
//    services; the fields carry their own labels. ──

/** Envelope. */
@Composable
private fun MailIcon(color: Color) {
    // An empty clearAndSetSemantics block removes the canvas from the accessibility tree entirely.
    Canvas(Modifier.size(22.dp).clearAndSetSemantics {}) {
        // Coordinates are fractions of the canvas, so the drawing scales with the 22dp size; the
        // stroke width stays a fixed 1.8dp.
        val s = size.width; val h = size.height; val st = 1.8.dp.toPx()
        // The envelope body spans 0.08 to 0.92 of the width and 0.2 to 0.8 of the height.
        drawRoundRect(
            color, topLeft = Offset(0.08f * s, 0.2f * h),
            size = Size(0.84f * s, 0.6f * h),
            cornerRadius = CornerRadius(3.dp.toPx()),
            style = Stroke(st),
        )
        // Both flap lines start just inside the top corners and meet at the centre point (0.5,
        // 0.56), drawing the V of the flap.
        drawLine(color, Offset(0.10f * s, 0.28f * h), Offset(0.50f * s, 0.56f * h), strokeWidth = st)
        // This is the mirror of the previous line about x = 0.5.
        drawLine(color, Offset(0.90f * s, 0.28f * h), Offset(0.50f * s, 0.56f * h), strokeWidth = st)
    }
}

/** Padlock. */
@Composable
private fun LockIcon(color: Color) {
    // Same size and semantics handling as the envelope, so the email and password fields line up.
    Canvas(Modifier.size(22.dp).clearAndSetSemantics {}) {
        // Same fractional scheme as MailIcon.
        val s = size.width; val h = size.height; val st = 1.8.dp.toPx()
        // The body runs from 0.45 to 0.87 of the height; its top edge at 0.45 is where the shackle
        // ends.
        drawRoundRect(
            color, topLeft = Offset(0.20f * s, 0.45f * h),
            size = Size(0.60f * s, 0.42f * h),
            cornerRadius = CornerRadius(3.dp.toPx()),
            style = Stroke(st),
        )
        // Angles start at 3 o'clock and run clockwise, so start 180 with sweep 180 traces the
        // upper half from left to right; the oval's centre y is 0.10 + 0.70/2 = 0.45, so the arc
        // ends exactly on the body's top edge.
        drawArc(
            color, startAngle = 180f, sweepAngle = 180f, useCenter = false,
            topLeft = Offset(0.30f * s, 0.10f * h),
            size = Size(0.40f * s, 0.70f * h), style = Stroke(st),
        )
    }
}

/** Eye; `slashed` adds a diagonal stroke across it. */
@Composable
private fun EyeIcon(color: Color, slashed: Boolean) {
    // At 24dp it is 2dp larger than the field icons, filling more of the 44dp touch box.
    Canvas(Modifier.size(24.dp).clearAndSetSemantics {}) {
        // Same fractional scheme, with the canvas centre at (0.5, 0.5).
        val s = size.width; val h = size.height; val st = 1.8.dp.toPx()
        // The eye outline is centred: 0.06 + 0.88/2 = 0.5 across and 0.27 + 0.46/2 = 0.5 down.
        drawOval(
            color, topLeft = Offset(0.06f * s, 0.27f * h),
            size = Size(0.88f * s, 0.46f * h), style = Stroke(st),
        )
        // Radius 0.11 of the width gives a pupil of about 2.6dp on the 24dp canvas, drawn as an
        // outline.
        drawCircle(color, 0.11f * s, Offset(0.5f * s, 0.5f * h), style = Stroke(st))
        // The slash runs from lower left to upper right, crossing the whole eye through its
        // centre.
        if (slashed) drawLine(
            color, Offset(0.18f * s, 0.84f * h), Offset(0.82f * s, 0.16f * h), strokeWidth = st,
        )
    }
}
