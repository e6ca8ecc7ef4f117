/*
 * Draws one entry of an id-name list as a full-width button, at least touch height, whose radio
 * shows whether the entry's id matches value.
 */
package id.raldaza.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import id.raldaza.ui.theme.RaldazaSpacing

private class CustomerChoiceItem(
    private val items: List<Pair<String, String>>,
    private val onSelect: (String) -> Unit,
    private val expanded: MutableState<Boolean>,
    private val value: String?,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val (id, name) = items[index]
        // Remembered per onSelect and id; the click collapses expanded before handing the id to
        // onSelect.
        val click = remember(onSelect, id) {
            { expanded.value = false; onSelect(id) }
        }
        TextButton(click, Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.touch)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                // Null onClick keeps the radio display-only, so taps land on the enclosing button.
                RadioButton(id == value, null)
                // Weight gives the name the row width left after the radio and spacing.
                Text(name, modifier = Modifier.weight(1f))
            }
        }
    }
}
