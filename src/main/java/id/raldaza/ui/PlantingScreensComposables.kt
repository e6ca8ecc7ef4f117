/*
 * Holds Compose content lambdas as top-level internal values, so callers can pass one shared
 * function instance to a slot parameter instead of writing a new lambda at each call site. Each
 * value fixes its receiver type: RowScope slots can only be called where a Row scope is available,
 * the LazyItemScope slot only inside lazy list item content, and the String-taking slots ignore
 * the text they receive. The icon-plus-label slots share one layout: an icon, a spacer sized from
 * RaldazaSpacing, then a label styled from MaterialTheme.typography.
 */
package id.raldaza.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.unit.dp

import id.raldaza.ui.components.DataSkeleton
import id.raldaza.ui.theme.RaldazaSpacing

// Slot Composable statis (tanpa capture), dibuat sekali lalu dipakai ulang
internal val searchIconSlot: @Composable () -> Unit = {
    Icon(Icons.Outlined.Search, null)
}
internal val resetSearchTextSlot: @Composable RowScope.() -> Unit = { Text("Reset pencarian") }
internal val resendReportTextSlot: @Composable RowScope.() -> Unit = { Text("Kirim ulang laporan") }
/**
 * Takes a String and draws nothing, so a String-typed slot can be filled with content that renders
 * empty.
 */
internal val emptyStringSlot: @Composable (String) -> Unit = {}
/**
 * The icon has a null content description, so accessibility services announce only the label; sm
 * spacing and titleSmall give this a larger layout than the re-record and play variants.
 */
internal val takePhotoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.PhotoCamera, null)
    Spacer(Modifier.width(RaldazaSpacing.sm))
    Text("Ambil foto tanaman", style = MaterialTheme.typography.titleSmall)
}
/**
 * The icon is pinned to badgeIcon size, with an xs gap and bodyMedium text, so this is more
 * compact than takePhotoButtonContent.
 */
internal val reRecordVideoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Refresh, null, Modifier.size(RaldazaSpacing.badgeIcon))
    Spacer(Modifier.width(RaldazaSpacing.xs))
    Text("Rekam ulang video", style = MaterialTheme.typography.bodyMedium)
}
internal val playPreviewButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.PlayArrow, null, Modifier.size(RaldazaSpacing.badgeIcon))
    Spacer(Modifier.width(RaldazaSpacing.xs))
    Text("Putar pratinjau video", style = MaterialTheme.typography.bodyMedium)
}
internal val recordVideoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Videocam, null)
    Spacer(Modifier.width(RaldazaSpacing.sm))
    Text("Rekam video tanaman", style = MaterialTheme.typography.titleSmall)
}
internal val emptySlot: @Composable () -> Unit = {}
/**
 * Unlike the search icon, this icon has the description "Akun", so accessibility services announce
 * it even without a visible label.
 */
internal val accountIconSlot: @Composable () -> Unit = { Icon(Icons.Outlined.PersonOutline, "Akun") }
internal val changePasswordTextSlot: @Composable () -> Unit = { Text("Ganti password") }
internal val logoutTextSlot: @Composable () -> Unit = { Text("Keluar") }
internal val manageGardenTextSlot: @Composable RowScope.() -> Unit = { Text("Kelola kebun") }
internal val clearSearchIconSlot: @Composable () -> Unit = { Icon(Icons.Outlined.Close, "Hapus pencarian") }
/**
 * The Box centres the icon within whatever size the caller gives the slot.
 */
internal val playVideoPreviewSlot: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        // The size is a literal 36.dp rather than a RaldazaSpacing value, so changes to the
        // spacing tokens do not resize this icon.
        Icon(Icons.Outlined.PlayArrow, "Putar video", Modifier.size(36.dp))
    }
}

/**
 * It needs a LazyItemScope receiver, so it can only be used as item content in a lazy list.
 */
internal val skeletonItemSlot: @Composable LazyItemScope.() -> Unit = { DataSkeleton(image = true) }

// Argumen slot diabaikan; artwork selalu digambar dengan kunci kosong
internal val cropArtworkSlot: @Composable (String) -> Unit = { CropArtwork("") }
/**
 * Behaves the same as emptyStringSlot: it discards its String and emits nothing.
 */
internal val emptyStringSlotAlt: @Composable (String) -> Unit = {}
