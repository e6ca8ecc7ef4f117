package id.raldaza.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import id.raldaza.api.Field
import id.raldaza.api.ManagedField
import id.raldaza.api.ManagedPlanting
import id.raldaza.api.StorageClient
import id.raldaza.customer.CustomerController
import id.raldaza.customer.CustomerState
import id.raldaza.plantings.PlantingsState
import id.raldaza.ui.components.DataState
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import kotlinx.coroutines.CoroutineScope

// Lazy list content of the field home screen: error and busy notices; without a chosen field the
// search field, the live and cached field lists and a not-found notice; with a chosen field its
// details and plantings, otherwise the cached plantings of the chosen field id.
private fun fieldHomeLazyContent(
    state: CustomerState,
    selectedFieldId: Long?,
    showPlantings: Boolean,
    cachedFields: List<Field>,
    searchQuery: String,
    selectedField: ManagedField?,
    showNewPlanting: Boolean,
    fieldPlantings: List<ManagedPlanting>,
    plantingsState: PlantingsState,
    scope: CoroutineScope,
    controller: CustomerController,
    fieldSearch: MutableState<String>,
    onSelectField: (Long) -> Unit,
    storageClient: StorageClient,
    editingField: MutableState<Boolean>,
    onUpdateField: () -> Unit,
    pendingPlanting: MutableState<Boolean>,
    creatingPlanting: MutableState<Boolean>,
    onSelectPlanting: (Long) -> Unit,
    usePlantingFlow: MutableState<Boolean>,
    scope_listScope: LazyListScope,
) {
    // The error notice comes first, above every other branch.
    state.error?.let { error ->
        scope_listScope.item { showError(error, scope, controller, this) }
    }
        // The loading notice shows only on the first load; a refresh with fields already present
        // keeps the list visible.
        if (state.busy && state.fields.isEmpty()) scope_listScope.item { DataState(
            title = "Memuat lahan",
            message = "Mohon tunggu.",
        ) }
        if (selectedFieldId == null) {
            scope_listScope.item {
                OutlinedTextField(
                    value = readText(fieldSearch),
                    onValueChange = { writeText(fieldSearch, it) },
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Cari lahan" },
                    placeholder = { Text("Cari nama lahan") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                    colors = OutlinedTextFieldDefaults.colors(
                        unfocusedContainerColor = RaldazaPalette.surface,
                        unfocusedBorderColor = RaldazaPalette.outlineStrong,
                    ),
                )
                // Shares one item with the search field, so the two scroll as a unit.
                Text(
                    text = "Lahan saya",
                    modifier = Modifier.padding(top = RaldazaSpacing.gutter, bottom = RaldazaSpacing.xs).semantics { heading() },
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // Suppressed while busy so it never appears next to the loading notice, and suppressed
            // when plantings are shown.
            if (!state.busy && state.fields.isEmpty() && !showPlantings) scope_listScope.item { DataState(title = "Belum ada lahan", message = "Tambahkan lahan baru.") }
            // One copy of the query feeds both filters and the not-found check, so they always
            // agree.
            val query = searchQuery
            // Case-insensitive match; an empty query matches every name, so both lists show in
            // full.
            val matchingLiveFields = state.fields.filter { it.name.contains(query, ignoreCase = true) }
            scope_listScope.items(matchingLiveFields, key = { it.id }) { field -> fieldHomeFieldItem(field = field, state = state, onSelectField = onSelectField, storageClient = storageClient) }
            val matchingCachedFields = cachedFields.filter { it.name.contains(query, ignoreCase = true) }
            // Cached items get a "cached-" prefix so their keys stay distinct from live field ids;
            // a lazy list fails on duplicate keys when a field is both live and cached.
            scope_listScope.items(matchingCachedFields, key = { "cached-${it.id}" }) { fieldHomeCachedItem(field = it, onSelectField = onSelectField) }
            // The not-found notice needs a non-empty query and no match in either list; with an
            // empty query, empty lists are covered by the "Belum ada lahan" notice.
            if (query.isNotEmpty()) {
                val hasLiveMatch = matchingLiveFields.isNotEmpty()
                val hasCachedMatch = matchingCachedFields.isNotEmpty()
                if (!hasLiveMatch && !hasCachedMatch) {
                    scope_listScope.item {
                        DataState(
                            title = "Lahan tidak ditemukan",
                            message = "Coba nama lahan lainnya.",
                        ) {
                            // Clearing the query makes every field match again.
                            TextButton(onClick = { writeText(fieldSearch, "") }) {
                                Text("Bersihkan")
                            }
                        }
                    }
                }
            }
        } else {
            // A local copy allows the smart cast to a non-null field.
            val field = selectedField
            if (field != null) {
                if (!showNewPlanting) {
                    scope_listScope.item {
                        showField(editingField, field, onUpdateField, state, storageClient, pendingPlanting, creatingPlanting, this)
                    }
                    if (fieldPlantings.isEmpty()) scope_listScope.item { Text("Belum ada penanaman") }
                    scope_listScope.items(fieldPlantings, key = { it.id }) { planting ->
                        fieldHomePlantingItem(
                            planting = planting,
                            onSelectPlanting = onSelectPlanting,
                            plantingsState = plantingsState,
                            storageClient = storageClient,
                        )
                    }
                }
                // Outside the showNewPlanting check, so this button shows whether or not the
                // new-planting form is open.
                if (fieldPlantings.size >= 2) scope_listScope.item {
                        OutlinedButton(onClick = { setFlag(usePlantingFlow, true) }) {
                        Text("Tambah penanaman")
                    }
                }
            } else if (showPlantings) {
                    // Without a loaded field, plantings already in plantingsState are filtered by
                    // the chosen field id.
                    val cachedPlantingsForField = plantingsState.plantings.filter { it.field.id == selectedFieldId && selectedFieldId != null }
                    scope_listScope.items(cachedPlantingsForField, key = { it.id }) { planting ->
                        fieldHomePlantingOfFieldItem(planting = planting, onSelectPlanting = onSelectPlanting)
                    }
            }
        }
}
