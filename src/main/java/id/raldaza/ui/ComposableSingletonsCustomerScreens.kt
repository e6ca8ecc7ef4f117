/*
 * Holds fixed Compose content lambdas (texts, icons, a loading skeleton and an empty column body)
 * as properties of one object so screens can pass them as slot arguments. Each lambda's receiver
 * (ColumnScope, RowScope, LazyItemScope or none) matches the kind of slot it fills, so it can only
 * be passed where that scope is expected. None of them capture state; they only read theme values
 * when composed.
 */
package id.raldaza.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.raldaza.ui.components.DataSkeleton
import id.raldaza.ui.theme.RaldazaPalette

/**
 * As object properties, each lambda is created once, so callers pass the same instance on every
 * recomposition.
 */
object ComposableSingletonsCustomerScreens {
    /**
     * The text colour comes from RaldazaPalette, while the style is read from MaterialTheme during
     * composition and so follows the enclosing theme.
     */
    internal val TopHeaderSubtitle: @Composable ColumnScope.() -> Unit = {
        Text(
            "Simpan perjalanan tanaman dan lihat perkembangan kebunmu.",
            color = RaldazaPalette.headerSubtext,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    /**
     * A null content description marks the icon as decorative for accessibility; both this and
     * PhoneIcon fix the size at 22 dp.
     */
    internal val PersonIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Person,
            null,
            Modifier.size(22.dp)
        )
    }
    internal val PhoneIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Phone,
            null,
            Modifier.size(22.dp)
        )
    }
    /**
     * The LazyItemScope receiver lets this be passed straight to a lazy list item call.
     */
    internal val EmptySelectionText: @Composable LazyItemScope.() -> Unit = {
        Text("Pilihan tidak ditemukan.")
    }
    internal val SkeletonItem: @Composable LazyItemScope.() -> Unit = { DataSkeleton() }
    /**
     * No size modifier is given, so the icon keeps Icon's default size, unlike PersonIcon and
     * PhoneIcon.
     */
    internal val AddIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Add,
            null
        )
    }
    /**
     * The RowScope receiver matches the content slot of a button.
     */
    internal val DeleteButtonLabel: @Composable RowScope.() -> Unit = { Text("Hapus") }
    internal val CancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Batal") }
    internal val DeleteDialogTitle: @Composable () -> Unit = { Text("Hapus data ini?") }
    internal val DeleteDialogText: @Composable () -> Unit = { Text("Data yang sudah dipakai atau memiliki histori tetap dilindungi.") }
    /**
     * An empty body for a required ColumnScope slot that should render nothing.
     */
    internal val EmptyColumnContent: @Composable ColumnScope.() -> Unit = {}
    internal val ViewPlantsLabel: @Composable () -> Unit = { Text("Lihat tanaman") }
    internal val EditLabel: @Composable () -> Unit = { Text("Edit") }
    internal val ChangeStatusLabel: @Composable () -> Unit = { Text("Ubah status") }
    /**
     * The same word as DeleteButtonLabel, but with no receiver and coloured with the theme's error
     * colour.
     */
    internal val DeleteLabelError: @Composable () -> Unit = {
        Text(
            "Hapus",
            color = MaterialTheme.colorScheme.error
        )
    }
}
