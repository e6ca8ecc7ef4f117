/*
 * Builds the Compose screens for signing in, changing a password and confirming logout, all laid
 * out through FormPage, a scrolling, inset-aware column with an optional header. Each screen keeps
 * typed text in local Compose state and hands the raw values to caller callbacks on submit; no
 * credential is checked here. A busy flag from the caller disables fields and buttons and swaps
 * labels for progress text, and an error string from the caller is shown through ErrorMessage.
 * SecureField and AuthSwitchLink are shared building blocks, and customerRegisterValidationMessage
 * is a plain function that can run outside composition.
 */
package id.raldaza.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.raldaza.resources.Res
import id.raldaza.resources.login_field
import id.raldaza.session.SessionState
import id.raldaza.ui.components.RaldazaButton
import id.raldaza.ui.components.RaldazaInputField
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import id.raldaza.ui.theme.RaldazaStitchTheme

import org.jetbrains.compose.resources.painterResource

/**
 * The header sits outside the gutter padding, so it can span edge to edge, while content gets
 * gutter padding and md spacing between children.
 */
@Composable
fun FormPage(
    insets: WindowInsets = WindowInsets.safeDrawing,
    header: @Composable (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters: background comes first so it fills the whole window, then the insets
    // and keyboard padding shrink the area, and scrolling is applied last so content scrolls
    // inside the padded region. windowInsetsPadding consumes the insets it applies, so imePadding
    // only adds keyboard height not already covered.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).windowInsetsPadding(insets).imePadding().verticalScroll(rememberScrollState())) {
        header?.invoke()
        Column(Modifier.padding(RaldazaSpacing.gutter), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md), content = content)
    }
}

/**
 * Draws nothing when message is null. The polite live region lets screen readers announce a new
 * error without interrupting current speech.
 */
@Composable fun ErrorMessage(message: String?) { if (message != null) Text(message, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = MaterialTheme.colorScheme.error) }

/** Password field with a show/hide toggle; the secret is hidden by default. */
@Composable
fun SecureField(label: String, value: String, busy: Boolean, onValueChange: (String) -> Unit, onDone: (() -> Unit)? = null) {
    // Uses remember, not rememberSaveable, so after recreation the field returns to hidden.
    var visible by remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    // With no onDone, the keyboard shows Next and moves focus down to the following field. With
    // onDone, it shows Done, which calls onDone only while not busy, so the keyboard cannot resend
    // during a pending request.
    RaldazaInputField(
        value = value,
        onValueChange = onValueChange,
        label = label,
        placeholder = "Masukkan $label",
        leadingIcon = { Icon(Icons.Outlined.Lock, null) },
        trailingIcon = {
            IconButton(
                onClick = { visible = !visible },
                modifier = Modifier.sizeIn(minWidth = RaldazaSpacing.touch, minHeight = RaldazaSpacing.touch).semantics { stateDescription = if (visible) "Password terlihat" else "Password tersembunyi" },
            ) {
                // The icon and description name the action a tap would take, so visible text
                // offers hiding and hidden text offers showing.
                Icon(if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, if (visible) "Sembunyikan password" else "Tampilkan password")
            }
        },
        enabled = !busy,
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = if (onDone == null) ImeAction.Next else ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { if (!busy) onDone?.invoke() }, onNext = { focus.moveFocus(FocusDirection.Down) }),
    )
}

/**
 * The register form's local check, with the messages SessionController gives for the same rules;
 * null when the form may be sent.
 */
fun customerRegisterValidationMessage(name: String, phone: String, password: String, confirmPassword: String): String? = when {
    // Rules run in this order and only the first failure is reported. For example, name "Ani",
    // phone "0812", password "abc" and confirm "abd" yields the 8-character message, not the
    // mismatch, because length is tested first. The password is not trimmed, so spaces count
    // toward the 8, and phone format is not checked.
    name.isBlank() -> "Nama wajib diisi."
    phone.isBlank() -> "Nomor HP wajib diisi."
    password.isEmpty() -> "Password wajib diisi."
    password.length < 8 -> "Password minimal 8 karakter."
    password != confirmPassword -> "Konfirmasi password tidak cocok."
    else -> null
}

/**
 * Phone starts from state.phone and survives recreation through rememberSaveable, but only its
 * initial value comes from state, so later changes to state.phone do not overwrite typing. The
 * password uses plain remember and is lost on recreation.
 */
@Composable
fun LoginScreen(state: SessionState, onRegister: (() -> Unit)? = null, onLogin: (String, String) -> Unit) = RaldazaStitchTheme {
    var phone by rememberSaveable { mutableStateOf(state.phone) }
    var password by remember { mutableStateOf("") }
    val focus = LocalFocusManager.current
    // Clearing focus first closes the keyboard before the raw values go up. The same lambda serves
    // both the Done key and the button.
    val submit = {
        focus.clearFocus()
        onLogin(phone, password)
    }
    val density = LocalDensity.current
    // compact is true only when the keyboard height is zero and the font scale is at most 1.3. For
    // example, a fontScale of 1.5 or an open keyboard gives false, and the 220dp image header is
    // dropped to leave room for the fields.
    val keyboardClosed = WindowInsets.ime.getBottom(density) == 0
    val largeText = density.fontScale > 1.3f
    val compact = keyboardClosed && !largeText
    // In compact mode the top safe inset is not applied, so the image runs under the status bar.
    // Otherwise, every safe-drawing side pads the page.
    val insets = if (compact) WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom) else WindowInsets.safeDrawing

    FormPage(
        insets = insets,
        header = {
            if (compact) Box(Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(bottomEnd = 32.dp, bottomStart = 32.dp)), contentAlignment = Alignment.TopStart) {
                Image(painter = painterResource(Res.drawable.login_field), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                // The gradient is clear down to 30% of the height and reaches 92% primary at the
                // bottom, which keeps the brand text at BottomStart readable over the photo.
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.3f to RaldazaPalette.primary.copy(alpha = 0f), 1f to RaldazaPalette.primary.copy(alpha = 0.92f))))
                LoginBrand(Modifier.align(Alignment.BottomStart).padding(RaldazaSpacing.gutter), onImage = true)
            }
        },
    ) {
        // Without the image header, the brand appears inline at the top of the form, in its
        // plain-background colours.
        if (!compact) LoginBrand(Modifier.padding(vertical = RaldazaSpacing.sm), onImage = false)

        Column(Modifier.padding(top = RaldazaSpacing.xs, bottom = RaldazaSpacing.xs), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Masuk", Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineLarge)
            Text("Masuk dengan akun customer atau akun petani dari pengelola kebun.", color = RaldazaPalette.mutedStrong, style = MaterialTheme.typography.bodyMedium)
        }

        // Disabled while busy. Next moves focus down to the password field.
        RaldazaInputField(
            value = phone,
            onValueChange = { phone = it },
            label = "Nomor HP",
            placeholder = "Contoh: 081234567890",
            leadingIcon = { Icon(Icons.Outlined.Phone, null) },
            enabled = !state.busy,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
        )

        SecureField(
            label = "Password",
            value = password,
            busy = state.busy,
            onValueChange = { password = it },
            onDone = submit,
        )
        // The error comes from the session state, not from any local check.
        ErrorMessage(state.error)
        // Disabled while busy, so the button cannot start a second login while one is in progress.
        RaldazaButton(
            text = if (state.busy) "Sedang masuk…" else "Masuk ke akun",
            onClick = submit,
            modifier = Modifier.padding(top = RaldazaSpacing.xs),
            enabled = !state.busy,
            loading = state.busy,
        )
        // The register link appears only when a handler is given, and it is disabled during login.
        if (onRegister != null) AuthSwitchLink("Belum punya akun?", "Daftar customer", !state.busy, onRegister)
    }
}

/**
 * onImage picks light text colours for drawing over the dark gradient and ink or primary colours
 * for the plain background.
 */
@Composable
private fun LoginBrand(modifier: Modifier, onImage: Boolean) = Row(modifier, horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md), verticalAlignment = Alignment.CenterVertically) {
    Box(Modifier.size(RaldazaSpacing.touch).clip(CircleShape).background(RaldazaPalette.successSubtle), contentAlignment = Alignment.Center) {
        Icon(Icons.Outlined.Spa, null, Modifier.size(RaldazaSpacing.icon), tint = RaldazaPalette.primary)
    }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("RALDAZA MOBILE", color = if (onImage) RaldazaPalette.headerSubtext else RaldazaPalette.primary, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 0.8.sp))
        Text("Sistem Pemantauan Tanaman", color = if (onImage) RaldazaPalette.surface else RaldazaPalette.ink, style = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp))
    }
}

/**
 * The whole row is one button at least touch height tall. Prompt and action form one annotated
 * text joined by a space, and only the action is styled as a link.
 */
@Composable fun AuthSwitchLink(prompt: String, action: String, enabled: Boolean, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.touch),
        enabled = enabled,
        colors = ButtonDefaults.textButtonColors(contentColor = RaldazaPalette.mutedStrong),
    ) {
        Text(
            buildAnnotatedString {
                append("$prompt ")
                withStyle(SpanStyle(color = RaldazaPalette.primary, fontWeight = FontWeight.ExtraBold, textDecoration = TextDecoration.Underline)) { append(action) }
            },
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * All three fields use plain remember, so typed passwords are not kept across recreation. No local
 * checks run here: the Done key on the last field and the button both pass the current, new and
 * confirm values unchanged to onSubmit. Length and match rules are left to the caller.
 */
@Composable
fun PasswordScreen(busy: Boolean, error: String?, onBack: () -> Unit, onSubmit: (String, String, String) -> Unit) = RaldazaStitchTheme {
    var current by remember { mutableStateOf("") }; var newPassword by remember { mutableStateOf("") }; var confirm by remember { mutableStateOf("") }
    FormPage {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.sizeIn(minWidth = RaldazaSpacing.touch, minHeight = RaldazaSpacing.touch)) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Kembali") }
            Text("Ganti password", Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
        }
        Text("Minimal 8 karakter. Perangkat lain akan diminta masuk lagi.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface, shadowElevation = 2.dp, border = BorderStroke(RaldazaSpacing.stroke, MaterialTheme.colorScheme.outlineVariant)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // The first two fields pass no onDone, so their keyboard action is Next and moves
                // focus down to the next field.
                SecureField("Password saat ini", current, busy, { current = it })
                SecureField("Password baru", newPassword, busy, { newPassword = it })
                SecureField("Ulangi password", confirm, busy, { confirm = it }) { onSubmit(current, newPassword, confirm) }
                // The button and the Done key on the confirm field call onSubmit with the same
                // three values.
                ErrorMessage(error); RaldazaButton(if (busy) "Menyimpan…" else "Ganti Password", { onSubmit(current, newPassword, confirm) }, enabled = !busy, loading = busy)
            }
        }
    }
}

@Composable
fun LogoutDialog(pending: Int, busy: Boolean, error: String?, onCancel: () -> Unit, onLogout: () -> Unit) = RaldazaStitchTheme {
    // Created once per dialog so the focus request below targets the "Tetap masuk" button.
    val keepLoggedInFocus = remember { FocusRequester() }
    // Taps outside and back presses are ignored while busy, so the dialog stays open until the
    // logout attempt ends.
    AlertDialog(onDismissRequest = { if (!busy) onCancel() }, icon = { Icon(Icons.AutoMirrored.Outlined.Logout, null) }, title = { Text("Keluar dari akun?") }, text = {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md)) {
            // Any pending count above zero names that many unsent reports. Zero or less gives the
            // plain sign-in-again message.
            Text(if (pending > 0) "Ada $pending laporan belum terkirim. Pengiriman berhenti setelah keluar. File tetap privat dan hanya akun yang sama dapat melanjutkan." else "Anda perlu masuk lagi untuk menggunakan aplikasi.")
            ErrorMessage(error)
        }
    }, confirmButton = {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
            // Staying signed in is the filled, first button and gets initial focus. Logout is
            // outlined in the error colour, and both buttons are disabled while busy.
            Button(onCancel, Modifier.fillMaxWidth().focusRequester(keepLoggedInFocus).heightIn(min = RaldazaSpacing.touch), enabled = !busy, shape = MaterialTheme.shapes.small) { Text("Tetap masuk") }
            OutlinedButton(onLogout, Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.touch), enabled = !busy, shape = MaterialTheme.shapes.small, colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text(if (busy) "Keluar…" else "Keluar") }
            // This runs once when the dialog's own window has composed and attached "Tetap masuk",
            // and puts initial focus on it rather than on the logout action.
            LaunchedEffect(Unit) { keepLoggedInFocus.requestFocus() }
        }
    }, shape = MaterialTheme.shapes.extraLarge, containerColor = MaterialTheme.colorScheme.surface, titleContentColor = MaterialTheme.colorScheme.onSurface, textContentColor = MaterialTheme.colorScheme.onSurfaceVariant)
}
