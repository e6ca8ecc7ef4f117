package id.raldaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing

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
    // Kept per card. Every menu item sets it back to false before calling its callback, so the
    // menu is already closed if that callback removes or rebuilds this card.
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
                Box(
                    modifier = Modifier
                        .size(RaldazaSpacing.thumbnailWidth)
                        .clip(MaterialTheme.shapes.large)
                        .background(RaldazaPalette.successSubtle),
                    contentAlignment = Alignment.Center,
                ) {
                    // Decorative only; the title already names the card for accessibility.
                    Icon(
                        icon,
                        contentDescription = null,
                        tint = RaldazaPalette.successIcon,
                    )
                }
                // weight(1f) gives the text all the leftover width, which keeps the menu button
                // pinned to the end edge.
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
                                        // Screen readers announce this label for the clickable
                                        // column instead of reading the title and body text.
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
                    // A locked card cannot open the menu, so status, delete and undo are
                    // unreachable. Opening through the title column still works when onOpen is
                    // set.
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
                        // With no onOpen, both the Detail item and the title-column click are
                        // absent, so the card has no way to open.
                        if (onOpen != null) {
                            DropdownMenuItem(
                                text = { Text("Detail") },
                                onClick = {
                                    menuExpanded = false
                                    onOpen()
                                },
                            )
                        }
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
                        // Undo is offered on every unlocked card, whether or not a delete
                        // happened.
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
            // Any status other than the exact, case-sensitive "Aktif" (including an empty string)
            // puts the body here, full width below the row. Exactly one of this branch and the one
            // inside the title column renders the body.
            if (status != "Aktif") {
                Text(
                    body,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Caller content always comes last, after the body when status is not "Aktif".
            content()
        }
    }
}
