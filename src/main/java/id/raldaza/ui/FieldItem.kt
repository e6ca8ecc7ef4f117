package id.raldaza.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import id.raldaza.api.Field

private class FieldItem(
    private val items: List<Field>,
    private val setFieldId: (Field) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val it = items[i]
        // Every field here gets the same fixed subtitle; the action is remembered per setFieldId
        // and field.
        GardenCard(
            it.name,
            "Tersimpan di perangkat",
            "Lihat tanaman",
            remember(setFieldId, it) { FieldSelectAction(setFieldId, it) },
            `ComposableSingletons$JournalScreensKt`.`lambda$-1975798680`,
        )
    }
}

/** A garden card's click: selects the field captured at construction. */
internal class FieldSelectAction(private val setFieldId: (Field) -> Unit, private val field: Field) : () -> Unit {
    override fun invoke() = setFieldId(field)
}
