/*
 * Compose screens for the customer side of the app: a three-entry bottom navigation bar, an
 * account screen with the farmer's name, phone and account actions, and a notifications screen
 * that hosts settings content passed in by the caller. None of these functions keeps its own
 * state. The current route, the user and every action come in as parameters, and clicks go back
 * out through callbacks, so the caller owns navigation and logout. Each public screen wraps its
 * content in RaldazaStitchTheme. AccountMenuItem is the private row that the account screen uses
 * for each menu entry.
 */
package id.raldaza.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.raldaza.api.Farmer
import id.raldaza.ui.components.RaldazaTopHeader
import id.raldaza.ui.components.BannerType
import id.raldaza.ui.components.InfoBanner
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import id.raldaza.ui.theme.RaldazaStitchTheme
import id.raldaza.ui.theme.RaldazaHeaderShape

/**
 * Stateless bottom bar. An item is highlighted only when `selected` equals its route key exactly,
 * such as "akun", not its label. If `selected` matches no key, no item is highlighted. A click
 * passes the route key to `onSelect`, and this happens even when the item is already selected, so
 * the caller must decide whether to ignore a repeated selection.
 */
@Composable
fun CustomerNavigation(
    selected: String,
    onSelect: (String) -> Unit,
) {
    RaldazaStitchTheme {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The divider comes before the bar in the column, so it draws a line along the bar's
            // top edge.
            HorizontalDivider(
                thickness = RaldazaSpacing.border,
                color = RaldazaPalette.line,
            )
            NavigationBar(
                modifier = Modifier.testTag("customer-navigation"),
                containerColor = RaldazaPalette.surface,
                tonalElevation = RaldazaSpacing.zero,
            ) {
                // Each pair maps a route key to the label shown on screen, and the list order sets
                // the left-to-right order of the items. The icon is chosen by the `when` below,
                // where any key other than "kelola" or "akun" falls to the Spa icon. A new route
                // therefore needs its own branch there, or it will show the Spa icon. The icon has
                // no content description, so the label is the item's only text. The selected
                // item's label is ExtraBold and the others are Bold.
                listOf(
                    "tanaman" to "Lahan",
                    "kelola" to "Kelola",
                    "akun" to "Akun",
                ).forEach { (route, label) ->
                    NavigationBarItem(
                        selected = selected == route,
                        onClick = { onSelect(route) },
                        icon = {
                            Icon(
                                when (route) {
                                    "kelola" -> Icons.Outlined.GridView
                                    "akun" -> Icons.Outlined.PersonOutline
                                    else -> Icons.Outlined.Spa
                                },
                                contentDescription = null,
                            )
                        },
                        label = {
                            Text(
                                label,
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontWeight = if (selected == route) FontWeight.ExtraBold else FontWeight.Bold,
                                ),
                            )
                        },
                        colors =
                            NavigationBarItemDefaults.colors(
                                selectedIconColor = RaldazaPalette.primary,
                                selectedTextColor = RaldazaPalette.primary,
                                indicatorColor = RaldazaPalette.chipMint,
                                unselectedIconColor = RaldazaPalette.mutedStrong,
                                unselectedTextColor = RaldazaPalette.mutedStrong,
                            ),
                    )
                }
            }
        }
    }
}

/**
 * Account screen made of a fixed header and a scrollable body below it. When `onNotifications` is
 * null, the "Notifikasi" entry is left out entirely rather than shown as disabled. The password,
 * notifications and logout actions are plain callbacks, so this screen does no navigation itself.
 */
@Composable
fun CustomerAccount(
    user: Farmer,
    onPassword: () -> Unit,
    onLogout: () -> Unit,
    onNotifications: (() -> Unit)? = null,
) {
    RaldazaStitchTheme {
        Column(Modifier.fillMaxSize().background(RaldazaPalette.canvas)) {
            // The modifier order matters here. Clip runs before background, so the primary colour
            // takes the header shape. Background runs before the inset padding, so the colour
            // reaches behind the status bar while the text is pushed below it. Only the top and
            // horizontal insets are applied, because the body below handles its own insets.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RaldazaHeaderShape)
                    .background(RaldazaPalette.primary)
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
                    )
                    .padding(start = RaldazaSpacing.gutter, top = RaldazaSpacing.gutter, end = RaldazaSpacing.gutter, bottom = RaldazaSpacing.xl),
                verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.gutter),
            ) {
                Text("Akun Anda", color = RaldazaPalette.surface, style = MaterialTheme.typography.headlineLarge, modifier = Modifier.semantics { heading() })
                Row(horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.lg), verticalAlignment = Alignment.CenterVertically) {
                    // Fixed 72dp circular avatar. The icon inside is sized at xxl + xs and is
                    // always the generic person icon, whatever the user.
                    Box(
                        Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .background(RaldazaPalette.successSubtle),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Outlined.PersonOutline, contentDescription = null, Modifier.size(RaldazaSpacing.xxl + RaldazaSpacing.xs), tint = RaldazaPalette.primary)
                    }
                    // weight(1f) gives the name and phone column whatever row width is left after
                    // the avatar and spacing, so long names wrap instead of pushing the avatar out
                    // of view.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs)) {
                        Text(user.name, color = RaldazaPalette.surface, style = MaterialTheme.typography.headlineMedium.copy(fontSize = 26.sp, lineHeight = 30.sp))
                        Text(user.phone, color = RaldazaPalette.headerSubtext, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // Static role chip. The text is fixed and is not derived from `user`. Its start
                // padding is 10dp and its end padding is 14dp, which makes the spacing uneven on
                // purpose around the leading icon.
                Row(
                    Modifier
                        .heightIn(min = RaldazaSpacing.pill)
                        .clip(CircleShape)
                        .background(RaldazaPalette.chipMint)
                        .padding(start = 10.dp, end = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Verified, null, Modifier.size(RaldazaSpacing.chipIcon), tint = RaldazaPalette.primary)
                    Text("Customer · pemilik kebun", color = RaldazaPalette.primary, style = MaterialTheme.typography.labelMedium)
                }
            }
            // weight(1f) is applied before verticalScroll, so the scrolling region gets a bounded
            // height equal to the space the header leaves. Only the horizontal insets are padded
            // here, since the header already took the top inset.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                    .padding(start = RaldazaSpacing.gutter, top = RaldazaSpacing.xl, end = RaldazaSpacing.gutter, bottom = RaldazaSpacing.gutter),
                verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
            ) {
                Text(
                    "Pengaturan akun",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.semantics { heading() },
                )
                AccountMenuItem(
                    "Ganti password",
                    Icons.Outlined.Lock,
                    onClick = onPassword,
                )
                // A null `onNotifications` skips this entry, and the spacing of the items below
                // closes up around the gap.
                if (onNotifications != null) {
                    AccountMenuItem(
                        "Notifikasi",
                        Icons.Outlined.Notifications,
                        onClick = onNotifications,
                    )
                }
                Spacer(Modifier.height(RaldazaSpacing.lg))
                // This notice is shown whenever the screen is displayed. The check it describes is
                // not done here, and the screen only calls `onLogout`.
                InfoBanner("Laporan yang masih mengantre tetap diperiksa sebelum keluar.", type = BannerType.Info)
                // A press calls `onLogout` directly, with no confirmation step on this screen. Any
                // prompt has to come from the caller.
                OutlinedButton(
                    onClick = onLogout,
                    modifier = Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.action),
                    shape = MaterialTheme.shapes.large,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = RaldazaPalette.danger, containerColor = RaldazaPalette.surface),
                    border = BorderStroke(RaldazaSpacing.border, RaldazaPalette.outlineStrong),
                ) {
                    Icon(Icons.Outlined.Logout, null, Modifier.size(RaldazaSpacing.stateIcon))
                    Spacer(Modifier.width(RaldazaSpacing.sm))
                    Text("Keluar")
                }
            }
        }
    }
}

/**
 * Full-width tappable row with a round icon badge, a label and a trailing chevron. Clip comes
 * before background, border and clickable, so the fill, outline and press ripple all follow the
 * extraLarge shape. Clickable comes before the horizontal padding, so the padded edges also
 * respond to taps. The minimum height is touch + gutter.
 */
@Composable
private fun AccountMenuItem(
    text: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = RaldazaSpacing.touch + RaldazaSpacing.gutter)
            .clip(MaterialTheme.shapes.extraLarge)
            .background(RaldazaPalette.surface)
            .border(RaldazaSpacing.border, RaldazaPalette.line, MaterialTheme.shapes.extraLarge)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = RaldazaSpacing.lg),
        horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(RaldazaSpacing.editPill)
                .clip(CircleShape)
                .background(RaldazaPalette.successSubtle),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, Modifier.size(RaldazaSpacing.badgeIcon), tint = RaldazaPalette.primary)
        }
        // weight(1f) lets the label fill the free width, which pushes the chevron to the row's
        // end.
        Text(
            text,
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.ExtraBold),
        )
        // The auto-mirrored arrow flips direction in right-to-left layouts, so it always points
        // toward the trailing edge.
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = RaldazaPalette.mutedStrong)
    }
}

/**
 * Notifications screen: a header with a back action over a scrollable area that shows whatever
 * `settings` composes. imePadding on the outer column shrinks the available height while the
 * keyboard is open, so the scroll area stays above it.
 */
@Composable
fun CustomerNotifications(
    onBack: () -> Unit,
    settings: @Composable () -> Unit,
) {
    RaldazaStitchTheme {
        Column(Modifier
            .fillMaxSize()
            .background(RaldazaPalette.canvas)
            .imePadding()) {
            RaldazaTopHeader("Notifikasi", onBack = onBack)
            // Top insets are left to RaldazaTopHeader; only horizontal insets are applied here.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                    .padding(RaldazaSpacing.gutter),
            ) {
                // `settings` is composed inside a verticalScroll column, so its height is
                // unbounded. A vertically scrolling lazy list placed directly inside it fails to
                // measure in Compose, so settings content should lay out as plain, non-lazy rows.
                settings()
            }
        }
    }
}
