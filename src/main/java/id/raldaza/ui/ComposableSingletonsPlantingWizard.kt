/*
 * Holds a single reusable RowScope lambda that shows the label for clearing a date.
 */
package id.raldaza.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("unused")
public object ComposableSingletonsPlantingWizard {
  internal val clearDateLabel: @Composable (RowScope.() -> Unit) = {
    Text("Kosongkan tanggal")
  }
}
