package id.raldaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.raldaza.api.ManagedPlanting
import id.raldaza.customer.CustomerController
import id.raldaza.customer.CustomerState
import id.raldaza.ui.components.DataSkeleton
import id.raldaza.ui.components.DataState
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaRadius
import id.raldaza.ui.theme.RaldazaSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun currentMode(state: MutableState<String>): String = state.value

internal fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun selectedFieldIdOf(state: MutableState<Long?>): Long? = state.value

internal fun selectedFarmerIdOf(state: MutableState<Long?>): Long? = state.value

internal fun selectedPlantingOf(state: MutableState<ManagedPlanting?>): ManagedPlanting? = state.value

// Closes the open sheet first; only then is the back action passed on.
internal fun handleBack(
    onBack: () -> Unit,
    sheetVisible: MutableState<Boolean>,
) {
    if (isFlagSet(sheetVisible)) {
        setFlag(sheetVisible, false)
    } else {
        onBack()
    }
}

internal fun selectMode(
    value: String,
    mode: MutableState<String>,
) {
    mode.value = value
}

internal fun isRefreshing(state: MutableState<Boolean>): Boolean = state.value

internal fun setRefreshing(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun startRefresh(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    controller: CustomerController,
) {
    // The flag is raised before launching, so it is already true when this function returns. It is
    // lowered only after refresh() returns.
    setRefreshing(refreshing, true)
    scope.launch {
        controller.refresh()
        setRefreshing(refreshing, false)
    }
}

internal fun headerHeightOf(state: MutableState<Dp>): Dp = state.value

internal fun setHeaderHeight(
    state: MutableState<Dp>,
    value: Dp,
) {
    state.value = value
}

internal fun LazyListScope.customerListContent(
    state: CustomerState,
    largeTablet: Boolean,
    density: Density,
    listHeaderHeight: MutableState<Dp>,
    plural: String,
    count: Int,
    plantingListMinHeight: Dp,
    scope: CoroutineScope,
    controller: CustomerController,
    mode: MutableState<String>,
    selectedFieldId: MutableState<Long?>,
    selectedFarmerId: MutableState<Long?>,
    selectedPlanting: MutableState<ManagedPlanting?>,
    onPlantingSelected: (ManagedPlanting) -> Unit,
    stageSheetVisible: MutableState<Boolean>,
) {
    item {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .onSizeChanged { size ->
                        listHeaderHeight.value = with(density) { size.height.toDp() }
                    },
            horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
            verticalAlignment = androidx.compose.ui.Alignment.Bottom,
        ) {
            Text(
                "Daftar $plural",
                modifier = Modifier.weight(1f).semantics { heading() },
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp),
            )
            Text("$count $plural", color = RaldazaPalette.mutedStrong, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Phones get the compact skeleton. Large tablets get the full skeleton plus a stage
    // placeholder.
    if (state.busy) {
        item { DataSkeleton(compact = !largeTablet) }
        if (largeTablet) item { TabletStagePlaceholder() }
    }
    // The error panel only shows when not busy, so it never appears together with the skeleton.
    if (!state.busy && state.error != null) {
        item {
            DataState(
                title = "Data kebun belum diperbarui",
                detail = state.error,
                retryVisible = true,
                modifier = if (largeTablet) Modifier.heightIn(min = plantingListMinHeight) else Modifier,
                onRetry = { scope.launch { controller.refresh() } },
            )
        }
    }
    // Only "fields" and "farmers" are matched. Any other mode value lists plantings.
    when (mode.value) {
        "fields" ->
            items(
                items = state.fields,
                key = { it.id },
            ) { field ->
                val selected = selectedFieldId.value == field.id
                ScreenSection {
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .defaultMinSize(minHeight = 44.dp)
                                .selectable(selected) {
                                    // A second tap on the selected field clears it. The planting
                                    // selection is dropped on every tap, whether selecting or
                                    // deselecting.
                                    selectedFieldId.value = if (selected) null else field.id
                                    selectedPlanting.value = null
                                }
                                .semantics { role = Role.Button }
                                .padding(vertical = RaldazaSpacing.xs)
                                .border(
                                    width = 1.dp,
                                    color = if (selected) RaldazaPalette.leaf else RaldazaPalette.border,
                                    shape = RoundedCornerShape(RaldazaRadius.field),
                                )
                                .background(
                                    color = if (selected) RaldazaPalette.selected else RaldazaPalette.panel,
                                    shape = RoundedCornerShape(RaldazaRadius.field),
                                )
                                .padding(RaldazaSpacing.lg),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    ) {
                        Text(field.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        Text(field.farmerDisplayName, color = RaldazaPalette.muted, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        "farmers" ->
            items(
                items = state.farmers,
                key = { it.id },
            ) { farmer ->
                val selected = selectedFarmerId.value == farmer.id
                ScreenSection {
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .defaultMinSize(minHeight = 44.dp)
                                .selectable(selected) {
                                    // The same toggle as for fields. Any planting selection is
                                    // dropped whenever the farmer selection changes.
                                    selectedFarmerId.value = if (selected) null else farmer.id
                                    selectedPlanting.value = null
                                }
                                .semantics { role = Role.Button }
                                .padding(vertical = RaldazaSpacing.xs)
                                .border(
                                    width = 1.dp,
                                    color = if (selected) RaldazaPalette.leaf else RaldazaPalette.border,
                                    shape = RoundedCornerShape(RaldazaRadius.field),
                                )
                                .background(
                                    color = if (selected) RaldazaPalette.selected else RaldazaPalette.panel,
                                    shape = RoundedCornerShape(RaldazaRadius.field),
                                )
                                .padding(RaldazaSpacing.lg),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    ) {
                        Text(farmer.displayName, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        Text("${farmer.fieldCount} lahan", color = RaldazaPalette.muted, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        else ->
            items(
                items = state.plantings,
                key = { it.id },
            ) { planting ->
                CustomerPlantingRow(
                    planting = planting,
                    contentWidth = state.contentWidth,
                    selected = selectedPlanting.value?.id == planting.id,
                    interactionEnabled = !state.busy,
                ) {
                    // The planting selection is toggled first because the sheet flag below reads
                    // the new value. Tapping the selected planting again clears it and hides the
                    // sheet, and tapping another shows it. Field and farmer selections are always
                    // cleared, and the callback is still invoked on a deselecting tap.
                    selectedPlanting.value =
                        if (selectedPlanting.value?.id == planting.id) null else planting
                    selectedFieldId.value = null
                    selectedFarmerId.value = null
                    onPlantingSelected(planting)
                    stageSheetVisible.value = selectedPlanting.value != null
                }
            }
    }
    // The tablet hint appears only once loading has finished without an error.
    if (!state.busy && state.error == null && largeTablet) {
        item {
            ScreenSection {
                Row(horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md), verticalAlignment = Alignment.CenterVertically) {
                    Icon(RaldazaIcons.TouchApp, contentDescription = null, tint = RaldazaPalette.muted)
                    Text(
                        "Sentuh tanaman untuk melihat timeline. Pada tablet, timeline tetap terlihat di panel kanan.",
                        color = RaldazaPalette.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The extra space is added only when a positive minimum list height is given.
                if (plantingListMinHeight > 0.dp) Spacer(Modifier.height(12.dp))
            }
        }
    }
}
