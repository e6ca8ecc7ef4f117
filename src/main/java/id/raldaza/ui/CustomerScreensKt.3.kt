package id.raldaza.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import id.raldaza.api.ManagedField
import id.raldaza.api.ManagedPlanting
import id.raldaza.customer.CustomerController
import id.raldaza.ui.components.DataState
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The refresh runs in the caller's scope and is cancelled with it. Nothing waits for the result
 * here.
 */
private fun launchWorkspaceRefresh(scope: CoroutineScope, controller: CustomerController) {
    scope.launch {
        controller.refreshWorkspace()
    }
}

@Composable
private fun LazyItemScope.EmptySectionItem(minItem: Dp, section: MutableState<String>) {
    // Any section value other than "fields" or "farmers", including an unknown one, gets the
    // plantings text.
    val (title, description) = when (section.value) {
        "fields" -> "Belum ada lahan" to
            "Tambahkan lahan untuk menyimpan wilayah dan titik lokasi kebun Anda."
        "farmers" -> "Belum ada petani" to "Akun petani bersifat opsional. Anda juga bisa melapor sendiri."
        else -> "Belum ada tanaman" to
            "Tambahkan tanaman ke lahanmu, lalu catat perkembangannya kapan saja."
    }
    DataState(
        title = title,
        description = description,
        modifier = Modifier.heightIn(min = minItem),
    )
}

@Composable
private fun RowScope.StatusOption(option: String, planting: ManagedPlanting, label: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio only shows the current status and takes no clicks itself. It follows
        // planting.status, not local state, so it moves only once the stored planting changes.
        RadioButton(
            selected = option == planting.status,
            onClick = null,
        )
        Text(label)
    }
}

private fun onStatusOptionClick(option: String, planting: ManagedPlanting, scope: CoroutineScope, selectedPlanting: MutableState<ManagedPlanting?>, controller: CustomerController) {
    // The picker closes on every pick, including the status the planting already has.
    selectedPlanting.value = null
    // Only send an update when the chosen status differs from the current one
    if (option != planting.status) {
        scope.launch {
            controller.updatePlantingStatus(planting.id, option)
        }
    }
}

private fun confirmDeleteField(scope: CoroutineScope, deletedField: MutableState<Long?>, controller: CustomerController, selectedField: MutableState<ManagedField?>) {
    // Callers must set deletedField to an id before calling this; a null value throws here instead
    // of launching a delete.
    val id = deletedField.value!!
    // The pending id is cleared before the coroutine starts, so a second confirm in the meantime
    // fails the precondition instead of deleting twice.
    deletedField.value = null
    scope.launch {
        controller.deleteField(id)
        // The detail selection is dropped only after deleteField returns, so it stays open while
        // the request runs.
        selectedField.value = null
    }
}

@Composable
private fun ManagedCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    busy: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onOpen: (() -> Unit)? = null,
    onStatus: (() -> Unit)? = null,
    footer: @Composable ColumnScope.() -> Unit = {},
) {
    var menuExpanded by remember { mutableStateOf(false) }
    // Large font scales don't leave room for actions in a single row
    val useStackedActions = LocalDensity.current.fontScale > 1.3f
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = RaldazaPalette.surface),
        border = BorderStroke(RaldazaSpacing.border, RaldazaPalette.line),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .raldazaSurface(
                        color = RaldazaPalette.primaryMuted,
                        shape = MaterialTheme.shapes.small,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative; the title beside it names the item.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = RaldazaPalette.primary,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.xxs),
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = RaldazaPalette.textSecondary,
                )
            }
            // The stacked layout shows edit and delete as visible buttons. The row layout moves
            // them into the overflow menu.
            if (useStackedActions) {
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
                ) {
                    if (onOpen != null) {
                        // Every action, including the overflow button, is disabled while busy, so
                        // nothing can start during a pending request.
                        OutlinedButton(onClick = onOpen, enabled = !busy) { Text("Gambaran") }
                    }
                    if (onStatus != null) {
                        OutlinedButton(onClick = onStatus, enabled = !busy) { Text("Status") }
                    }
                    OutlinedButton(onClick = onEdit, enabled = !busy) { Text("Ubah") }
                    TextButton(onClick = onDelete, enabled = !busy) {
                        Text("Hapus", color = RaldazaPalette.danger)
                    }
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (onOpen != null) {
                        OutlinedButton(onClick = onOpen, enabled = !busy) { Text("Gambaran") }
                    }
                    if (onStatus != null) {
                        OutlinedButton(onClick = onStatus, enabled = !busy) { Text("Status") }
                    }
                    // This box anchors the dropdown to the overflow button.
                    Box {
                        IconButton(onClick = { menuExpanded = true }, enabled = !busy) {
                            Icon(
                                imageVector = RaldazaIcons.more,
                                contentDescription = "Opsi lainnya",
                            )
                        }
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false },
                        ) {
                            DropdownMenuItem(
                                text = { Text("Ubah") },
                                onClick = {
                                    menuExpanded = false
                                    onEdit()
                                },
                            )
                            DropdownMenuItem(
                                text = {
                                    Text("Hapus", color = RaldazaPalette.danger)
                                },
                                onClick = {
                                    menuExpanded = false
                                    onDelete()
                                },
                            )
                        }
                    }
                }
            }
        }
        // The footer sits below the whole row and spans the card's full width.
        footer()
    }
}
