package id.raldaza.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import id.raldaza.api.ManagedField
import id.raldaza.api.StorageClient
import id.raldaza.customer.CustomerState

private class ManagedFieldItem(
    private val items: List<ManagedField>,
    private val customer: CustomerState,
    private val setFieldId: (ManagedField) -> Unit,
    private val storage: StorageClient,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val it = items[i]
        // Recounted on each recomposition by matching field_id to this field's id; three matching
        // plantings give "3 tanaman", none gives "0 tanaman".
        val count = customer.plantings.count { p -> p.field_id == it.id }
        GardenCard(
            it.name,
            "$count tanaman",
            "Lihat tanaman",
            remember(setFieldId, it) { FieldPlantingsAction(setFieldId, it) },
            { FieldPlantingsDetail(it, storage) },
        )
    }
}
