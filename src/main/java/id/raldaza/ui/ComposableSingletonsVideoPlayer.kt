/*
 * Holds two composable lambdas for a close control: an outlined close icon in the muted home tint,
 * and a text label usable inside a row.
 */
package id.raldaza.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import id.raldaza.ui.theme.RaldazaPalette

internal object ComposableSingletonsVideoPlayer {
    /**
     * Declared as var, so any code in the module can swap this content at runtime.
     */
    var closeIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, contentDescription = "Tutup", tint = RaldazaPalette.homeMuted) }

    var closeLabel: @Composable RowScope.() -> Unit = { Text("Tutup") }
}
