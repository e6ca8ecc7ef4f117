package id.raldaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import id.raldaza.api.RaldazaApi
import id.raldaza.api.StorageClient
import id.raldaza.customer.CustomerController
import id.raldaza.customer.CustomerState
import id.raldaza.plantings.PlantingsState
import id.raldaza.session.SessionState

data class CustomerUi(
    val name: String?,
    val role: String,
    val segment: String,
    val income: String,
    val avatarUrl: String?,
)

/**
 * Throws IllegalArgumentException if role, segment or income is null, so it may only be used on a
 * state whose name is set and which also carries those three fields.
 */
private val CustomerState.ui: CustomerUi
    get() = CustomerUi(
        name = name,
        role = requireNotNull(role),
        segment = requireNotNull(segment),
        income = requireNotNull(income),
        avatarUrl = avatarUrl,
    )

@Composable
fun FieldHomeScreen(
    controller: CustomerController,
    session: SessionState,
    plantings: PlantingsState,
    api: RaldazaApi,
    storage: StorageClient,
    onOpenDetail: (Long) -> Unit,
    onRenamePlanting: (Long, String) -> Unit,
    onNewPlanting: () -> Unit,
    onHarvest: () -> Unit,
    selectedPlantingId: Long? = null,
    onMessage: (String) -> Unit = {},
) {
    val s by controller.state.collectAsState()
    // Keyed on Unit, so the refresh runs once when the screen enters composition, not on every
    // recomposition or when the controller changes.
    LaunchedEffect(Unit) { controller.refresh() }

    // List 1 — "Sawahku".
    Column {
        SectionHeader("Sawahku")
        // Branch order matters: loading hides any error, and the empty message appears only after
        // a load that did not fail.
        when {
            plantings.loading -> EmptyState("Memuat sawahku…")
            plantings.error != null -> EmptyState("Gagal memuat tanaman — coba lagi nanti.")
            plantings.plantings.isEmpty() -> EmptyState("Belum ada tanaman — ketuk tanaman baru untuk mulai.")
            else -> plantings.plantings.forEach { PlantingCard(it) }
        }

        // Photo-first primary action.
        PressScale(
            onClick = onNewPlanting,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = Space.med)
                .semantics { contentDescription = "Tanaman baru" },
        ) {
            // The clip comes before the background so the green fill is drawn with rounded
            // corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(BrandColors.Green),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The icon is decorative, and the outer semantics already provide the spoken
                    // label.
                    Icon(
                        Icons.Outlined.PhotoCamera,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(36.dp),
                    )
                    Text(
                        "Tanaman baru",
                        style = MaterialTheme.raldaza.cardTitle,
                        color = Color.White,
                    )
                }
            }
        }

        SecondaryButton(
            modifier = Modifier.padding(top = Space.gap),
            text = "Panen",
            onClick = onHarvest,
        )
        // Shared readiness entry.
        ActionChip(modifier = Modifier.padding(top = Space.sm), text = "Cek Kesiapan Panen") { }
    }

    // List 2 — profile info.
    Column {
        SectionHeader("Informasi petani")
        when {
            // Either source still loading shows the placeholder, even if the other one has already
            // failed.
            session.loading || s.loading -> EmptyState("Memuat profil…")
            session.error != null -> EmptyState("Belum masuk — lihat Pengaturan untuk masuk.")
            // Reached only after both loads finish and there is no session error; a customer
            // without a name gets a placeholder card with dashes instead of going through the
            // throwing conversion.
            s.name != null -> ProfileCard(s.ui)
            else -> ProfileCard(CustomerUi(null, "—", "—", "—", null))
        }
    }
}
