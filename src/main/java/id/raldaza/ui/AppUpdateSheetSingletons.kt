/*
 * Holds composable lambdas for an app-update bottom sheet as top-level values, so every caller
 * passes the same lambda instances.
 */
package id.raldaza.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val AppUpdateSheetDragHandle: (@Composable () -> Unit) = {

    BottomSheetDefaults.DragHandle()

}

/**
 * The RowScope receiver lets this lambda fill a button's content slot.
 */
internal val AppUpdateSheetDownloadButtonLabel: (@Composable RowScope.() -> Unit) = {

    Text("Unduh pembaruan")

}

internal val AppUpdateSheetLaterButtonLabel: (@Composable RowScope.() -> Unit) = {

    Text("Nanti saja")

}
