/*
 * Fills a planting card's column. When state.teamEnabled is true, it first adds a line in the
 * muted onSurfaceVariant colour and bodyMedium style with planting.farmer_name. In every case, it
 * then shows PlantingStatusBadge for planting.status.
 */
package id.raldaza.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import id.raldaza.api.ManagedPlanting
import id.raldaza.customer.CustomerState

@Composable
private fun ColumnScope.plantingCardContent(state: CustomerState, planting: ManagedPlanting) { if (state.teamEnabled) Text("Pencatat: ${planting.farmer_name}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium); PlantingStatusBadge(planting.status) }
