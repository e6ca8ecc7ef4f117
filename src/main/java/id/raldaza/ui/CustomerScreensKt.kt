package id.raldaza.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import id.raldaza.ui.components.RaldazaInputField
import id.raldaza.ui.theme.RaldazaSpacing

// Content of the customer choice bottom sheet: a heading, a search field when the list is
// long, and the list filtered by the search text.
@Composable
private fun ColumnScope.customerChoiceSheet(
    title: String,
    choices: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
    selectedId: String,
    queryState: MutableState<String>,
    showSheet: MutableState<Boolean>,
) {
    Text(
        text = "Pilih $title",
        modifier = Modifier
            .padding(RaldazaSpacing.gutter)
            .semantics { heading() },
        style = MaterialTheme.typography.titleLarge,
    )
    // With eight or fewer choices the field is hidden, but queryState still filters the list
    // below.
    if (choices.size > 8) {
        RaldazaInputField(
            value = queryState.value,
            onValueChange = { queryState.value = it },
            label = "Cari $title",
            modifier = Modifier.padding(horizontal = RaldazaSpacing.gutter),
        )
    }

    // weight with fill = false lets the list shrink to its content yet never exceed the sheet's
    // remaining height.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f, fill = false),
        contentPadding = PaddingValues(RaldazaSpacing.gutter),
    ) {
        // Matches on the display name only, ignoring case; an empty query keeps every choice.
        val filtered = choices.filter { it.second.contains(queryState.value, true) }
        // Ids serve as list keys, so they must be unique within choices or LazyColumn throws.
        items(filtered, key = { it.first }) { item ->
            val (id, name) = item
            // Reports the choice first, then closes the sheet.
            OutlinedCard(
                onClick = {
                    onSelect(id)
                    showSheet.value = false
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
            ) {
                Text(
                    text = name + if (id == selectedId) " · dipilih" else "",
                    modifier = Modifier.padding(12.dp),
                    fontWeight = if (id == selectedId) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
        // Uses the same test as the filter, so this shows exactly when nothing matched, including
        // when choices is empty.
        if (choices.none { it.second.contains(queryState.value, true) }) {
            item {
                Text(
                    "Tidak ada hasil yang cocok.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(12.dp),
                )
            }
        }
    }
}
