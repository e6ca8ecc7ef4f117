/*
 * Holds reusable composable lambdas: two RowScope text labels and one that renders a given
 * ManagedPlanting via ComparisonIdentity.
 */
package id.raldaza.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import id.raldaza.api.ManagedPlanting

@Suppress("unused")
public object ComposableSingletonsJournalComparisonScreen {
  internal val selectEntryLabel: @Composable (RowScope.() -> Unit) = {
    Text("Pilih catatan")
  }

  /**
   * The planting arrives as a parameter, so this single instance serves any planting.
   */
  internal val plantingIdentity: @Composable ((ManagedPlanting) -> Unit) = { it: ManagedPlanting ->
    ComparisonIdentity(it)
  }

  internal val useLatestEntryLabel: @Composable (RowScope.() -> Unit) = {
    Text("Gunakan catatan terbaru")
  }
}
