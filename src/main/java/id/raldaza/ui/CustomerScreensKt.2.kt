@file:JvmName("CustomerScreensKt")

package id.raldaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import id.raldaza.api.ManagedPlanting
import id.raldaza.customer.CustomerController
import id.raldaza.customer.CustomerState
import id.raldaza.session.SessionState
import id.raldaza.ui.components.DataRefreshBox
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import id.raldaza.ui.theme.RaldazaStitchTheme
import id.raldaza.ui.theme.raldazaHeaderShape
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
public fun CustomerWorkspace(
  controller: CustomerController,
  session: SessionState,
  onBack: () -> Unit,
  onOpen: (Long) -> Unit,
  onFormChanged: (Boolean) -> Unit = {},
  initialSection: String = "fields",
  initialNew: Boolean = false,
  initialFieldId: Long? = null,
): Unit {
  RaldazaStitchTheme {
              val customer by controller.state.collectAsState()
              // Abaikan state milik pengguna lain atau epoch sesi yang sudah lewat.
              val ownedCustomer = customer.takeIf { it.ownerId == session.session?.user?.id && it.epoch == session.epoch } ?: CustomerState(
                  loading = true,
              )
              val sectionScope = rememberCoroutineScope()
              // The section, wizard flag and open field are keyed by user id and epoch, so a new
              // user or a new epoch resets them to their initial values. rememberSaveable also
              // keeps them across activity recreation.
              var section by rememberSaveable(session.session?.user?.id, session.epoch) { mutableStateOf(initialSection) }
              // dirty means the wizard is open. Starting from initialNew lets a caller open the
              // wizard immediately.
              var dirty by rememberSaveable(session.session?.user?.id, session.epoch) { mutableStateOf(initialNew) }
              var openFieldId by rememberSaveable(session.session?.user?.id, session.epoch) { mutableStateOf<Long?>(null) }
              // These use plain remember, not rememberSaveable, so an open status sheet or delete
              // dialog is not restored after recreation.
              var deletePlantingId by remember { mutableStateOf<Any?>(null) }
              var editingPlanting by remember { mutableStateOf<ManagedPlanting?>(null) }
              // This runs on first composition and on every change to dirty, so the caller always
              // sees the current wizard flag.
              LaunchedEffect(dirty) { onFormChanged(dirty) }
              // Leaving the composition reports false, so the caller is not left thinking an
              // unsaved form is still open.
              DisposableEffect(Unit) { onDispose { onFormChanged(false) } }
              // Reloads on first composition and whenever the session epoch changes.
              LaunchedEffect(session.epoch) { controller.refresh() }
              // Kembali menutup wizard dulu; baru keluar dari layar bila wizard tertutup.
              val consumeBackOnHub = {
                  if (dirty) dirty = false else onBack()
              }
              // This handler is always enabled, so every back press goes through consumeBackOnHub
              // while this screen is composed.
              BackHandler { consumeBackOnHub() }
              if (dirty) {
                  // The key includes section and openFieldId, so changing either starts a new
                  // wizard with fresh internal state. A signed-in session is required whenever
                  // dirty is true.
                  key(session.session!!.user.id, session.epoch, section, openFieldId) {
                      CustomerWizard(
                          section = section,
                          fieldId = openFieldId,
                          state = ownedCustomer,
                          controller = controller,
                          ownerId = session.session!!.user.id,
                          onClose = {
                              dirty = false
                          },
                          onSaved = {
                              dirty = false
                          },
                          initialFieldId = initialFieldId,
                      )
                  }
              } else {
                  // Any section other than "fields" or "farmers" is treated as plantings here and
                  // in the label, count, empty kind and list below.
                  val emptyCurrent = when (section) {
                      "fields" -> ownedCustomer.fields.isEmpty()
                      "farmers" -> ownedCustomer.farmers.isEmpty()
                      else -> ownedCustomer.plantings.isEmpty()
                  }
                  val resourceLabel = when (section) {
                      "fields" -> "lahan"
                      "farmers" -> "petani"
                      else -> "tanaman"
                  }
                  val currentCount = when (section) {
                      "fields" -> ownedCustomer.fields.size
                      "farmers" -> ownedCustomer.farmers.size
                      else -> ownedCustomer.plantings.size
                  }
                  Column(
                      Modifier
                          .fillMaxSize()
                          .background(RaldazaPalette.canvas),
                  ) {
                      Column(
                          Modifier
                              .fillMaxWidth()
                              .clip(raldazaHeaderShape)
                              .background(RaldazaPalette.primary)
                              .windowInsetsPadding(
                                  WindowInsets.safeDrawing.only(
                                      WindowInsetsSides.Top + WindowInsetsSides.Horizontal,
                                  ),
                              )
                              .padding(RaldazaSpacing.gutter),
                          verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.lg),
                      ) {
                          Column(
                              verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs),
                          ) {
                              Text("Kelola kebun", color = RaldazaPalette.surface, style = MaterialTheme.typography.headlineLarge, modifier = Modifier.semantics { heading() })
                              Text("Lahan dan tanaman yang kamu rawat.", color = RaldazaPalette.headerSubtext, style = MaterialTheme.typography.bodyMedium)
                          }
                          // The team tab appears only when teamEnabled is set. Tab order is
                          // fields, plantings, then team.
                          val managedSections = buildList {
                              add("fields" to "Lahan")
                              add("plantings" to "Tanaman")
                              if (ownedCustomer.teamEnabled) add("farmers" to "Tim")
                          }
                          // Pada skala huruf besar tab digulir mendatar, bukan dipadatkan.
                          val sectionFontScale = LocalDensity.current.fontScale
                          // Above 1.3x font scale, tabs keep their full width and the row scrolls.
                          // At or below it, they share the width equally by weight.
                          val useSectionScroll = sectionFontScale > 1.3f
                          val sectionScroll = rememberScrollState()
                          Row(
                              Modifier
                                  .fillMaxWidth()
                                  .clip(MaterialTheme.shapes.large)
                                  .background(RaldazaPalette.stepTodo)
                                  .padding(RaldazaSpacing.xs)
                                  .selectableGroup()
                                  .then(
                                      if (useSectionScroll) Modifier.horizontalScroll(sectionScroll)
                                      else Modifier,
                                  ),
                              horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs),
                              verticalAlignment = Alignment.Top,
                          ) {
                              managedSections.forEach { (sectionKey, sectionLabel) ->
                                  val sectionSelected = section == sectionKey
                                  Box(
                                      Modifier
                                          .then(
                                              if (useSectionScroll) Modifier.widthIn(min = RaldazaSpacing.touch * 3).padding(horizontal = RaldazaSpacing.sm)
                                              else Modifier.weight(1f),
                                          )
                                          .heightIn(min = RaldazaSpacing.editPill)
                                          .clip(MaterialTheme.shapes.medium)
                                          .background(if (sectionSelected) RaldazaPalette.surface else Color.Transparent)
                                          .selectable(
                                              selected = sectionSelected,
                                              onClick = { section = sectionKey },
                                              role = Role.Tab,
                                          ),
                                      contentAlignment = Alignment.Center,
                                  ) {
                                      Text(
                                          sectionLabel,
                                          modifier = Modifier.then(
                                              if (useSectionScroll) Modifier.width(IntrinsicSize.Max)
                                              else Modifier,
                                          ),
                                          color = if (sectionSelected) RaldazaPalette.primary else RaldazaPalette.primarySubtle,
                                          maxLines = 1,
                                          style = MaterialTheme.typography.bodyMedium.copy(
                                              fontWeight = if (sectionSelected) FontWeight.ExtraBold else FontWeight.Bold,
                                          ),
                                      )
                                  }
                              }
                          }
                      }
                      Box(
                          Modifier
                              .weight(1f)
                              .fillMaxWidth()
                              .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)),
                      ) {
                          // The refresh indicator is local to this box. It stays on until refresh
                          // returns, and finally clears it even if refresh throws or is cancelled.
                          var refreshing by remember { mutableStateOf(false) }
                          // Pull-to-refresh runs on sectionScope, so it outlives this lambda but
                          // not the screen's composition.
                          DataRefreshBox(
                              loading = refreshing,
                              onRefresh = {
                                  sectionScope.launch {
                                      refreshing = true
                                      try {
                                          controller.refresh()
                                      } finally {
                                          refreshing = false
                                      }
                                  }
                              },
                              modifier = Modifier.fillMaxSize(),
                          ) {
                                  val metricsDensity = LocalDensity.current
                                  // Tinggi kepala daftar; sisa tinggi membatasi tiap kartu.
                                  var headerHeight by remember { mutableStateOf(RaldazaSpacing.zero) }
                                  // headerHeight starts at zero, so the first pass uses the full
                                  // height. The header's onSizeChanged then stores the real height
                                  // and triggers recomposition with the smaller value.
                                  val freeHeight = (maxHeight.value -
                                      headerHeight.value).dp.value
                                  val listTailSpace = RaldazaSpacing.gutter.value
                                  // Sisakan ruang di bawah daftar agar FAB tidak menutupi kartu terakhir.
                                  val listBottomPadding = RaldazaSpacing.action +
                                      RaldazaSpacing.xl * 2
                                  // Each card's height limit is whatever stays visible below the
                                  // count header, minus the top and bottom gutter and one item
                                  // gap. For example, 600 dp available, a 20 dp header, a 16 dp
                                  // gutter and a 12 dp gap give 600 - 20 - 32 - 12 = 536 dp. On
                                  // very short windows it floors at zero instead of going
                                  // negative.
                                  val cardClamp = (freeHeight - listTailSpace * 2f -
                                      RaldazaSpacing.md.value)
                                      .coerceAtLeast(RaldazaSpacing.zero.value)
                                  LazyColumn(
                                      Modifier
                                          .fillMaxSize()
                                          .testTag("manage-list"),
                                      contentPadding = PaddingValues(
                                          RaldazaSpacing.gutter,
                                          RaldazaSpacing.gutter,
                                          RaldazaSpacing.gutter,
                                          listBottomPadding,
                                      ),
                                      verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
                                  ) {
                                      // This count header is always the first item, even when the
                                      // list is empty. Its measured height feeds the card clamp.
                                      item {
                                          Text(
                                              "$currentCount $resourceLabel",
                                              modifier = Modifier.onSizeChanged { size ->
                                                  headerHeight = with(metricsDensity) { size.height.toDp() }
                                              },
                                              style = MaterialTheme.typography.labelLarge,
                                          )
                                      }
                                      // The empty-state item appears after the count header, never
                                      // in place of it.
                                      if (emptyCurrent) {
                                          item {
                                              val emptyKind = when (section) {
                                                  "fields" -> EmptyKind.Field
                                                  "farmers" -> EmptyKind.Team
                                                  else -> EmptyKind.Crop
                                              }
                                              RaldazaEmpty(emptyKind, "Belum ada $resourceLabel", "Ketuk Tambah $resourceLabel untuk mulai.")
                                          }
                                      }
                                      // A field card is flagged when activeManagedPlantingByField
                                      // has its id. Editing sets openFieldId and then opens the
                                      // wizard for that field. Planting archive sends the status
                                      // "archived", and delete goes through the confirmation
                                      // dialog below rather than deleting directly.
                                      when (section) {
                                          "fields" -> items(ownedCustomer.fields) { ManagedFieldCard(it, ownedCustomer.activeManagedPlantingByField.containsKey(it.id), { openFieldId = it.id; dirty = true }, { sectionScope.launch { controller.delete(it) } }, FieldRole.Edit, maxCardHeight = cardClamp.dp) }
                                          "farmers" -> items(ownedCustomer.farmers) { ManagedFarmerCard(it) { sectionScope.launch { controller.delete(it) } } }
                                          else -> items(ownedCustomer.plantings) { ManagedPlantingCard(it, { editingPlanting = it }, { sectionScope.launch { controller.update(it, "archived") } }, { deletePlantingId = it }, { onOpen(it.field_id) }, maxCardHeight = cardClamp.dp) }
                                      }
                                  }
                          }
                          // Clearing openFieldId first means the wizard opens for a new item in
                          // the current section, not an edit.
                          ExtendedFloatingActionButton(
                              onClick = {
                                  openFieldId = null
                                  dirty = true
                              },
                              icon = { Icon(Icons.Default.Add, contentDescription = null) },
                              text = { Text("Tambah $resourceLabel", style = MaterialTheme.typography.titleSmall) },
                              modifier = Modifier
                                  .align(Alignment.BottomEnd)
                                  .padding(RaldazaSpacing.gutter)
                                  .heightIn(min = RaldazaSpacing.action)
                                  .semantics { contentDescription = "Tambah $resourceLabel" },
                              expanded = true,
                              shape = CircleShape,
                              containerColor = RaldazaPalette.primary,
                              contentColor = RaldazaPalette.surface,
                          )
                      }
                  }
              }
              // The status sheet is shown whenever editingPlanting is set, whether or not the
              // wizard is open.
              editingPlanting?.let { target ->
                  ModalBottomSheet(onDismissRequest = { editingPlanting = null }) {
                      Column(Modifier.fillMaxWidth().padding(RaldazaSpacing.gutter), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
                          Text("Ubah status", style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
                          Text(target.crop_name, color = MaterialTheme.colorScheme.onSurfaceVariant)
                          // The sheet closes only after update returns. Buttons are disabled while
                          // the controller reports busy.
                          listOf("tanam" to "Tanam", "berkembang" to "Berkembang", "panen" to "Panen", "gagal" to "Gagal").forEach { (status, label) -> TextButton({ sectionScope.launch { controller.update(target, status); editingPlanting = null } }, Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.touch), enabled = !ownedCustomer.busy) { Text(label) } }
                      }
                  }
              }
              if (deletePlantingId != null) {
                  AlertDialog(
                      onDismissRequest = { deletePlantingId = null },
                      title = { Text("Hapus data?") },
                      text = { Text("Data yang dihapus tidak bisa dikembalikan.") },
                      confirmButton = { TextButton({ sectionScope.launch { deletePlantingId?.let { controller.delete(section, it) }; deletePlantingId = null } }) { Text("OK") } },
                      dismissButton = { TextButton({ deletePlantingId = null }) { Text("Batal") } },
                  )
              }
          }
}
