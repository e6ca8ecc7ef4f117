package id.raldaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import id.raldaza.session.SessionState
import id.raldaza.ui.components.RaldazaInputField
import id.raldaza.ui.components.RaldazaTopHeader
import id.raldaza.ui.components.BottomActionBar
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import id.raldaza.ui.theme.RaldazaStitchTheme

/**
 * Customer sign-up form; all inputs and exits are locked while state.busy is true.
 */
@Composable
fun RegisterScreen(
    state: SessionState,
    onBack: () -> Unit,
    onSubmit: (name: String, phone: String, password: String, confirmPassword: String) -> Unit,
) {
    RaldazaStitchTheme {
        var name by rememberSaveable { mutableStateOf("") }
        // state.phone is read only on first composition; later changes to it do not overwrite what
        // the user has typed.
        var phone by rememberSaveable { mutableStateOf(state.phone) }
        // Passwords use plain remember, so they stay out of saved instance state and are cleared
        // when the activity is recreated, unlike name and phone.
        var password by remember { mutableStateOf("") }
        var confirmPassword by remember { mutableStateOf("") }

        // Going back is ignored while a request is running.
        BackHandler {
            if (!state.busy) {
                onBack()
            }
        }

        // Only the phone is trimmed, and that same trimmed value is both validated and submitted.
        // If validation returns a message, nothing is sent and the message is not shown here.
        val submit = {
            val trimmedPhone = phone.trim()
            val validationError = customerRegisterValidationMessage(
                name = name,
                phone = trimmedPhone,
                password = password,
                confirmPassword = confirmPassword,
            )
            if (validationError == null) {
                onSubmit(name, trimmedPhone, password, confirmPassword)
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Applies the same busy guard as BackHandler so both back paths behave alike.
            RaldazaTopHeader(
                title = "Daftar customer",
                onBack = {
                    if (!state.busy) {
                        onBack()
                    }
                },
            ) {
            }

            // weight(1f) gives the scrolling form whatever height is left, so the action bar stays
            // at the bottom and rises with imePadding when the keyboard opens.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = RaldazaSpacing.gutter,
                        top = RaldazaSpacing.xl,
                        end = RaldazaSpacing.gutter,
                        bottom = RaldazaSpacing.gutter,
                    ),
                verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.lg),
            ) {
                RaldazaInputField(
                    value = name,
                    onValueChange = { name = it },
                    label = "Nama",
                    placeholder = "Nama lengkap Anda",
                    leadingIcon = { Icon(Icons.Outlined.Person, contentDescription = null) },
                    enabled = !state.busy,
                )
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    RaldazaInputField(
                        value = phone,
                        onValueChange = { phone = it },
                        label = "Nomor HP",
                        placeholder = "Contoh: 081234567890",
                        leadingIcon = { Icon(Icons.Outlined.Phone, contentDescription = null) },
                        enabled = !state.busy,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Info,
                            contentDescription = null,
                            modifier = Modifier.size(RaldazaSpacing.lg),
                            tint = RaldazaPalette.mutedStrong,
                        )
                        Text(
                            text = "Nomor ini dipakai untuk masuk.",
                            color = RaldazaPalette.mutedStrong,
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium),
                        )
                    }
                }
                SecureField(
                    label = "Password",
                    value = password,
                    busy = state.busy,
                    onValueChange = { password = it },
                )
                SecureField(
                    label = "Ulangi password",
                    value = confirmPassword,
                    busy = state.busy,
                    onValueChange = { confirmPassword = it },
                    onDone = {
                        if (!state.busy) {
                            submit()
                        }
                    },
                )
                // Shows the error carried in the session state, not the local validation result.
                ErrorMessage(state.error)
            }

            // The switch link reuses onBack and is disabled while busy, like the other ways out of
            // this screen.
            BottomActionBar(
                primaryText = "Daftar",
                onPrimaryClick = submit,
                primaryEnabled = !state.busy,
                loading = state.busy,
                leadingContent = {
                    AuthSwitchLink(
                        prompt = "Sudah punya akun?",
                        action = "Masuk",
                        enabled = !state.busy,
                        onClick = onBack,
                    )
                },
            )
        }
    }
}
