package id.raldaza.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import id.raldaza.api.Field

private class FieldItem(
    private val items: List<Field>,
    private val onFieldSelected: (Field) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val field = items[i]
        // Every field here gets the same fixed subtitle; the action is remembered per onFieldSelected
        // and field.
        GardenCard(
            field.name,
            "Tersimpan di perangkat",
            "Lihat tanaman",
            remember(onFieldSelected, field) { FieldSelectAction(onFieldSelected, field) },
            ComposableSingletonsJournalScreens.fieldPlaceholderIcon,
        )
    }
}

/** A garden card's click: selects the field captured at construction. */
internal class FieldSelectAction(private val onFieldSelected: (Field) -> Unit, private val field: Field) : () -> Unit {
    override fun invoke() = onFieldSelected(field)
}
