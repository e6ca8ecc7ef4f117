/*
 * Builds Compose screens and parts for customers: a registration form, a value picker in a bottom
 * sheet, small helpers that read and write state holders, and a card with an overflow menu.
 * RegisterScreen keeps its form fields in local state, checks them with
 * customerRegisterValidationMessage when submitted, and calls onSubmit only when that check
 * returns no message. While SessionState.busy is set, the fields, the buttons and back navigation
 * are all held off. The helper functions act on MutableState holders that callers own;
 * startRefresh sets its flag before launching CustomerController.refresh and clears it after that
 * call returns. ManagedCard shows where its body text goes, and which menu entries it offers, from
 * its status, its lock flag and whether it was given an open callback.
 */
package id.raldaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.raldaza.api.ManagedPlanting
import id.raldaza.customer.CustomerController
import id.raldaza.session.SessionState
import id.raldaza.ui.components.RaldazaInputField
import id.raldaza.ui.components.RaldazaTopHeader
import id.raldaza.ui.components.BottomActionBar
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import id.raldaza.ui.theme.RaldazaStitchTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the customer registration form. The caller supplies the session state and receives the
 * four field values through onSubmit.
 */
@Composable
fun RegisterScreen(
    state: SessionState,
    onBack: () -> Unit,
    onSubmit: (name: String, phone: String, password: String, confirmPassword: String) -> Unit,
) {
    RaldazaStitchTheme {
        // Name and phone use rememberSaveable, so they survive recreation through saved instance
        // state. The two passwords and the validation message use plain remember, so they start
        // empty again after recreation.
        var name by rememberSaveable { mutableStateOf("") }
        // state.phone seeds this field only on first composition; later changes to state.phone do
        // not overwrite what the user typed.
        var phone by rememberSaveable { mutableStateOf(state.phone) }
        var password by remember { mutableStateOf("") }
        var confirmPassword by remember { mutableStateOf("") }
        var validationMessage by remember { mutableStateOf<String?>(null) }

        // Going back is ignored while a request is running.
        BackHandler {
            if (!state.busy) {
                onBack()
            }
        }

        // Only the phone is trimmed, and that same trimmed value is both validated and submitted.
        // If validation returns a message, nothing is sent and the message is shown under the form.
        val submit = {
            val trimmedPhone = phone.trim()
            val validationError = customerRegisterValidationMessage(
                name = name,
                phone = trimmedPhone,
                password = password,
                confirmPassword = confirmPassword,
            )
            validationMessage = validationError
            if (validationError == null) {
                onSubmit(name, trimmedPhone, password, confirmPassword)
            }
        }

        // imePadding lifts the whole column above the soft keyboard. The inner column takes the
        // leftover height with weight(1f) and scrolls, so BottomActionBar stays pinned at the
        // bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header back action uses the same busy guard as the system back handler. Its
            // trailing content lambda is left empty.
            RaldazaTopHeader(
                title = "Daftar customer",
                onBack = {
                    if (!state.busy) {
                        onBack()
                    }
                },
            ) {
            }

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
                // The phone field and its hint sit in their own column with 6.dp spacing, so the
                // hint stays closer to the field than the lg gap used between the other fields.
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
                            // The keyboard Done action on the confirmation field submits directly.
                            // It carries its own busy check because it is not covered by the
                            // bottom bar's primaryEnabled flag.
                            submit()
                        }
                    },
                )
                // The local validation result first, else the error carried in the session state.
                ErrorMessage(validationMessage ?: state.error)
            }

            // The primary button runs the same submit lambda as the keyboard action, so both paths
            // validate the same way. The sign-in link calls onBack without a busy check in its
            // lambda and relies on enabled = !state.busy instead.
            BottomActionBar(
                primaryText = "Daftar",
                onPrimaryClick = submit,
                primaryEnabled = !state.busy,
                loading = state.busy,
                trailingContent = {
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

/**
 * These readers just return the current value of each holder.
 */
private fun registerScreenName(name: MutableState<String>): String = name.value

private fun registerScreenPhone(phone: MutableState<String>): String = phone.value

private fun registerScreenPassword(password: MutableState<String>): String = password.value

private fun registerScreenConfirmPassword(confirmPassword: MutableState<String>): String = confirmPassword.value

/**
 * Passes the four values exactly as stored, with no trimming and no validation. This differs from
 * the submit lambda in RegisterScreen, which trims the phone and validates first.
 */
private fun registerScreenSubmit(
    onRegisterClick: (String, String, String, String) -> Unit,
    name: MutableState<String>,
    phone: MutableState<String>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>
) {
    // All four arguments are Strings, so the compiler cannot catch a swap; keep the order name,
    // phone, password, confirmation.
    onRegisterClick(
        registerScreenName(name),
        registerScreenPhone(phone),
        registerScreenPassword(password),
        registerScreenConfirmPassword(confirmPassword)
    )
}

/**
 * Options are pairs of the stored value and the text shown for it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerChoice(label: String, value: String, options: List<Pair<String, String>>, enabled: Boolean = true, onSelect: (String) -> Unit) {
    // open decides whether the bottom sheet is composed. It uses plain remember, so an open sheet
    // closes again after recreation.
    var open by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium)
        OutlinedButton(onClick = { query = ""; open = true }, enabled = enabled, modifier = Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.touch).semantics { contentDescription = "Pilih " + label }) {
            // Shows the display text of the option whose stored value matches value. If none
            // matches, it shows "Pilih " plus the label when value is empty, and otherwise the raw
            // value. For example, value "x" with no "x" option shows "x".
            Text(options.firstOrNull { it.first == value }?.second ?: if (value.isEmpty()) "Pilih " + label else value)
        }
    }
    if (open) {
        // skipPartiallyExpanded makes the sheet open fully expanded. The sheet state exists only
        // while open is true, so each opening starts fresh.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(onDismissRequest = { open = false }, sheetState = sheetState) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = RaldazaSpacing.md).padding(bottom = RaldazaSpacing.xl), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
                Text(label, style = MaterialTheme.typography.titleMedium)
                // A tap closes the sheet first, then reports the option's stored value (first),
                // not its display text. Dismissing the sheet without a choice never calls
                // onSelect.
                options.forEach { option -> TextButton(onClick = { open = false; onSelect(option.first) }, modifier = Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.touch)) { Text(option.second) } }
            }
        }
    }
}

/**
 * These helpers take the state holder itself rather than its value, so callers can pass the holder
 * into plain functions. Reading .value during composition still subscribes the reader to changes.
 */
internal fun currentMode(state: MutableState<String>): String = state.value

internal fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun selectedFieldIdOf(state: MutableState<Long?>): Long? = state.value

internal fun selectedFarmerIdOf(state: MutableState<Long?>): Long? = state.value

internal fun selectedPlantingOf(state: MutableState<ManagedPlanting?>): ManagedPlanting? = state.value

// Closes the open sheet first; only then is the back action passed on.
internal fun handleBack(
    onBack: () -> Unit,
    sheetVisible: MutableState<Boolean>,
) {
    if (isFlagSet(sheetVisible)) {
        setFlag(sheetVisible, false)
    } else {
        onBack()
    }
}

internal fun selectMode(
    value: String,
    mode: MutableState<String>,
) {
    mode.value = value
}

internal fun isRefreshing(state: MutableState<Boolean>): Boolean = state.value

internal fun setRefreshing(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * Runs a refresh on the given scope and mirrors it in the refreshing flag.
 */
internal fun startRefresh(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    controller: CustomerController,
) {
    // The flag is set synchronously, before the coroutine starts, so the UI can show refreshing at
    // once.
    setRefreshing(refreshing, true)
    scope.launch {
        controller.refresh()
        // This line runs only after refresh() returns normally. If refresh throws or the scope is
        // cancelled, it is not reached and the flag keeps its value.
        setRefreshing(refreshing, false)
    }
}

internal fun headerHeightOf(state: MutableState<Dp>): Dp = state.value

internal fun setHeaderHeight(
    state: MutableState<Dp>,
    value: Dp,
) {
    state.value = value
}

/**
 * Draws a card with an icon tile, a title, body text, an overflow menu and optional caller
 * content. The menu callbacks default to no-ops, so their entries still appear but do nothing
 * unless the caller supplies them. isLocked disables only the menu button; the title area stays
 * clickable when onOpen is given.
 */
@Composable
private fun ManagedCard(
    title: String,
    body: String,
    icon: ImageVector,
    status: String,
    isLocked: Boolean,
    onOpen: (() -> Unit)? = null,
    onStatus: () -> Unit = {},
    onDelete: () -> Unit = {},
    onUndo: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // Local to each card, so opening one card's menu does not affect the others.
    var menuExpanded by remember { mutableStateOf(false) }
    Card {
        Column(
            verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
            modifier = Modifier.padding(
                bottom = 14.dp,
                start = 14.dp,
                top = 14.dp,
                end = RaldazaSpacing.sm,
            ),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The icon tile is decorative and has no content description; the title text
                // carries the meaning.
                Box(
                    modifier = Modifier
                        .size(RaldazaSpacing.thumbnailWidth)
                        .clip(MaterialTheme.shapes.large)
                        .background(RaldazaPalette.successSubtle),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        icon,
                        contentDescription = null,
                        tint = RaldazaPalette.successIcon,
                    )
                }
                // weight(1f) gives this column all remaining width, which keeps the menu button at
                // the row's end. It becomes a button with the label "Buka detail <title>" only
                // when onOpen is non-null; otherwise it is plain text.
                Column(
                    verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs),
                    modifier = Modifier
                        .weight(1f)
                        .then(
                            if (onOpen == null) {
                                Modifier
                            } else {
                                Modifier
                                    .clickable(
                                        role = Role.Button,
                                        onClickLabel = null,
                                        onClick = onOpen,
                                    )
                                    .semantics {
                                        contentDescription = "Buka detail $title"
                                    }
                            },
                        ),
                ) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp),
                    )
                    // Compact layout: the body sits under the title instead of below the row
                    if (status == "Aktif") {
                        Text(
                            body,
                            color = RaldazaPalette.mutedStrong,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Box {
                    IconButton(
                        onClick = { menuExpanded = true },
                        modifier = Modifier.size(RaldazaSpacing.touch),
                        enabled = !isLocked,
                    ) {
                        Icon(
                            Icons.Outlined.MoreVert,
                            contentDescription = "Opsi $title",
                        )
                    }
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false },
                    ) {
                        // Detail is offered only when an open action exists, matching the
                        // clickable title. The other three entries are always listed.
                        if (onOpen != null) {
                            DropdownMenuItem(
                                text = { Text("Detail") },
                                onClick = {
                                    menuExpanded = false
                                    onOpen()
                                },
                            )
                        }
                        // Each entry closes the menu before calling its callback, so the menu is
                        // already gone if the callback changes state or navigates.
                        DropdownMenuItem(
                            text = { Text("Ubah Status") },
                            onClick = {
                                menuExpanded = false
                                onStatus()
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Hapus") },
                            onClick = {
                                menuExpanded = false
                                onDelete()
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Batalkan hapus") },
                            onClick = {
                                menuExpanded = false
                                onUndo()
                            },
                        )
                    }
                }
            }
            // The inverse of the check inside the title column, so the body text is drawn exactly
            // once, in one place or the other. Each place also uses a different color and text
            // style.
            if (status != "Aktif") {
                Text(
                    body,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Caller content goes last, below the row and below any full-width body, and receives
            // the column's md spacing.
            content()
        }
    }
}
