/*
 * Runs a customer's garden management screen in Compose: a tabbed list of fields, plantings and,
 * when the team feature is on, farmers, read from the controller's state flow, plus a wizard for
 * adding or editing, a planting status sheet and a delete confirmation dialog. CustomerWorkspace
 * drops any state whose owner or epoch differs from the current session. It keeps the tab, the
 * wizard flag and the edited id in saveable state tied to the user and epoch. Each card action
 * either calls the controller in a remembered coroutine scope or sets local state that shows the
 * wizard, sheet or dialog. The field, farmer and planting cards all draw through ManagedCard,
 * which lays out an icon, a title, a subtitle and actions. Smaller pieces are a searchable choice
 * sheet, a status badge, an empty notice and one-line state setters.
 */
package id.raldaza.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Grass
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import id.raldaza.api.Farmer
import id.raldaza.api.ManagedField
import id.raldaza.api.ManagedPlanting
import id.raldaza.customer.CustomerController
import id.raldaza.customer.CustomerState
import id.raldaza.session.SessionState
import id.raldaza.ui.components.DataRefreshBox
import id.raldaza.ui.components.DataState
import id.raldaza.ui.components.RaldazaInputField
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import id.raldaza.ui.theme.RaldazaStitchTheme
import id.raldaza.ui.theme.RaldazaHeaderShape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // The heading and search label both embed the caller's title, so a title of "lahan" gives
    // "Pilih lahan" and "Cari lahan".
    Text(
        text = "Pilih $title",
        modifier = Modifier
            .padding(RaldazaSpacing.gutter)
            .semantics { heading() },
        style = MaterialTheme.typography.titleLarge,
    )
    // The search field appears only for more than 8 choices, so a list of exactly 8 shows no
    // field.
    if (choices.size > 8) {
        RaldazaInputField(
            value = queryState.value,
            onValueChange = { queryState.value = it },
            label = "Cari $title",
            modifier = Modifier.padding(horizontal = RaldazaSpacing.gutter),
        )
    }

    // weight(1f, fill = false) lets the list shrink to its content inside the sheet and grow no
    // taller than the space left after the heading and search field.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f, fill = false),
        contentPadding = PaddingValues(RaldazaSpacing.gutter),
    ) {
        // Matching is a case-insensitive substring test on the display name (the pair's second
        // value), so the query "ban" keeps "Bandung". An empty query matches every choice because
        // every string contains the empty string.
        val filtered = choices.filter { it.second.contains(queryState.value, true) }
        // Items are keyed by the id (the pair's first value), so ids must be unique within choices
        // or the lazy list rejects the duplicate key.
        items(filtered, key = { it.first }) { item ->
            val (id, name) = item
            // A tap reports the id first and then hides the sheet by writing false into the shared
            // showSheet state that the caller reads.
            OutlinedCard(
                onClick = {
                    onSelect(id)
                    showSheet.value = false
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
            ) {
                // The current choice is marked in two ways, a " · dipilih" suffix and bold weight,
                // both driven by comparing the id with selectedId.
                Text(
                    text = name + if (id == selectedId) " · dipilih" else "",
                    modifier = Modifier.padding(12.dp),
                    fontWeight = if (id == selectedId) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
        // The same test as the filter above, run over all choices, so the "no results" row appears
        // exactly when the filtered list is empty.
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

/**
 * Needs the experimental opt-in because the status sheet uses ModalBottomSheet.
 */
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
              // collectAsState recomposes this screen on each new CustomerState emitted by the
              // controller.
              val customer by controller.state.collectAsState()
              // Abaikan state milik pengguna lain atau epoch sesi yang sudah lewat.
              val ownedCustomer = customer.takeIf { it.ownerId == session.session?.user?.id && it.epoch == session.epoch } ?: CustomerState(
                  loading = true,
              )
              // One scope serves refreshes, updates and deletes started from this screen; it is
              // cancelled when the screen leaves composition, and its unfinished calls with it.
              val sectionScope = rememberCoroutineScope()
              // Keying on user id and epoch resets the tab to initialSection when another user
              // signs in or the epoch moves on, and the value survives configuration changes
              // otherwise.
              var section by rememberSaveable(session.session?.user?.id, session.epoch) { mutableStateOf(initialSection) }
              // Starting from initialNew lets a caller open the wizard immediately.
              var wizardOpen by rememberSaveable(session.session?.user?.id, session.epoch) { mutableStateOf(initialNew) }
              // Null means the wizard creates a new item; a value means it edits the item with
              // that id in the current section.
              var editItemId by rememberSaveable(session.session?.user?.id, session.epoch) { mutableStateOf<Long?>(null) }
              // Set by a planting card's delete action; a non-null value shows the confirmation
              // dialog at the bottom. It uses remember, not rememberSaveable, so a recreated
              // activity drops a pending confirmation.
              var deletePlantingId by remember { mutableStateOf<Long?>(null) }
              // Holds the planting whose status sheet is open; null hides the sheet.
              var statusPlanting by remember { mutableStateOf<ManagedPlanting?>(null) }
              // This runs on first composition and on every change to wizardOpen, so the caller always
              // sees the current wizard flag.
              LaunchedEffect(wizardOpen) { onFormChanged(wizardOpen) }
              // On leaving the screen the caller is told no form is open, even if the wizard was
              // open at that moment.
              DisposableEffect(Unit) { onDispose { onFormChanged(false) } }
              // Loads data on first composition and again on each epoch change, so a new session
              // never shows the previous session's lists for long.
              LaunchedEffect(session.epoch) { controller.refresh() }
              // Kembali menutup wizard dulu; baru keluar dari layar bila wizard tertutup.
              val consumeBackOnHub = {
                  if (wizardOpen) wizardOpen = false else onBack()
              }
              // Back presses are routed through this handler instead of the default back
              // behaviour, so the first press closes an open wizard instead of leaving the screen.
              BackHandler { consumeBackOnHub() }
              if (wizardOpen) {
                  // The key includes section and editItemId, so changing either starts a new
                  // wizard with fresh internal state. A signed-in session is required whenever
                  // wizardOpen is true.
                  key(session.session!!.user.id, session.epoch, section, editItemId) {
                      // Both closing and saving only hide the wizard; editItemId keeps its value
                      // until the next edit or the add button changes it.
                      CustomerWizard(
                          section = section,
                          editId = editItemId,
                          state = ownedCustomer,
                          controller = controller,
                          ownerId = session.session!!.user.id,
                          onClose = {
                              wizardOpen = false
                          },
                          onSaved = {
                              wizardOpen = false
                          },
                          initialFieldId = initialFieldId,
                      )
                  }
              } else {
                  // Any section that is neither "fields" nor "farmers" counts as plantings,
                  // including "plantings" itself and any other initialSection a caller passes.
                  val emptyCurrent = when (section) {
                      "fields" -> ownedCustomer.fields.isEmpty()
                      "farmers" -> ownedCustomer.farmers.isEmpty()
                      else -> ownedCustomer.plantings.isEmpty()
                  }
                  // Example: with section "plantings" the label is "tanaman", which feeds the
                  // header count, the empty notice and the add button text.
                  val resourceLabel = when (section) {
                      "fields" -> "lahan"
                      "farmers" -> "petani"
                      else -> "tanaman"
                  }
                  // Together with resourceLabel this gives the list header, for example "3
                  // tanaman" when there are three plantings.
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
                      // The header draws behind the status bar area but pads its content by the
                      // top and side insets so the texts stay clear of system bars and cutouts.
                      Column(
                          Modifier
                              .fillMaxWidth()
                              .clip(RaldazaHeaderShape)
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
                              // Marked as a heading so accessibility services can jump to it.
                              Text("Kelola kebun", color = RaldazaPalette.surface, style = MaterialTheme.typography.headlineLarge, modifier = Modifier.semantics { heading() })
                              Text("Lahan dan tanaman yang kamu rawat.", color = RaldazaPalette.headerSubtext, style = MaterialTheme.typography.bodyMedium)
                          }
                          // The tab order is fields, plantings, then team, and the team tab exists
                          // only when teamEnabled is true in the owned state.
                          val managedSections = buildList {
                              add("fields" to "Lahan")
                              add("plantings" to "Tanaman")
                              if (ownedCustomer.teamEnabled) add("farmers" to "Tim")
                          }
                          // Pada skala huruf besar tab digulir mendatar, bukan dipadatkan.
                          val sectionFontScale = LocalDensity.current.fontScale
                          // Example: at font scale 1.5 the tabs scroll sideways with a minimum
                          // width each; at 1.0 or 1.3 they split the row evenly through
                          // weight(1f).
                          val useSectionScroll = sectionFontScale > 1.3f
                          val sectionScroll = rememberScrollState()
                          // selectableGroup together with each tab's Role.Tab lets accessibility
                          // services announce the row as one group of tabs.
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
                              // Each entry pairs the stored section key with its shown label;
                              // tapping a tab writes only the key into section.
                              managedSections.forEach { (sectionKey, sectionLabel) ->
                                  val sectionSelected = section == sectionKey
                                  // In scroll mode the tab gets a minimum width of three touch
                                  // targets instead of a weighted share, because weight has no
                                  // meaning inside a horizontally scrolling row.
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
                                      // In scroll mode the label takes its widest intrinsic size
                                      // so it is laid out on one line at full width, not squeezed.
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
                      // weight(1f) gives the list area all height left under the header, and side
                      // insets keep the cards out of cutouts in landscape.
                      Box(
                          Modifier
                              .weight(1f)
                              .fillMaxWidth()
                              .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)),
                      ) {
                          // Local flag for the pull-to-refresh indicator, separate from the
                          // controller's own loading and busy flags.
                          var refreshing by remember { mutableStateOf(false) }
                          DataRefreshBox(
                              loading = refreshing,
                              onRefresh = {
                                  sectionScope.launch {
                                      refreshing = true
                                      try {
                                          // finally resets the indicator even when refresh throws
                                          // or the coroutine is cancelled, so the spinner cannot
                                          // stay on after a failed refresh.
                                          controller.refresh()
                                      } finally {
                                          refreshing = false
                                      }
                                  }
                              },
                              modifier = Modifier.fillMaxSize(),
                          ) {
                                  // Density is captured here because the size callback below runs
                                  // outside composition and cannot read LocalDensity there.
                                  val metricsDensity = LocalDensity.current
                                  // Tinggi kepala daftar; sisa tinggi membatasi tiap kartu.
                                  var headerHeight by remember { mutableStateOf(RaldazaSpacing.zero) }
                                  // maxHeight comes from the refresh box's scope; the header
                                  // height starts at zero, so the first layout pass uses the full
                                  // height and a second pass follows once the header reports its
                                  // size.
                                  val freeHeight = maxHeight.value -
                                      headerHeight.value
                                  val listTailSpace = RaldazaSpacing.gutter.value
                                  // Sisakan ruang di bawah daftar agar FAB tidak menutupi kartu terakhir.
                                  val listBottomPadding = RaldazaSpacing.action +
                                      RaldazaSpacing.xl * 2
                                  // Cards are capped to the free height minus the list's top and
                                  // bottom gutter and one item gap, floored at zero. Example: with
                                  // a 600dp box, a 20dp header, a 16dp gutter and a 12dp gap, the
                                  // cap is 600 - 20 - 32 - 12 = 536dp.
                                  val cardClamp = (freeHeight - listTailSpace * 2f -
                                      RaldazaSpacing.md.value)
                                      .coerceAtLeast(RaldazaSpacing.zero.value)
                                  // The test tag lets UI tests find this list; its bottom padding
                                  // is the FAB clearance worked out above.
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
                                      item {
                                          // Writing headerHeight from onSizeChanged triggers a
                                          // recomposition that recomputes cardClamp with the
                                          // measured height.
                                          Text(
                                              "$currentCount $resourceLabel",
                                              modifier = Modifier.onSizeChanged { size ->
                                                  headerHeight = with(metricsDensity) { size.height.toDp() }
                                              },
                                              style = MaterialTheme.typography.labelLarge,
                                          )
                                      }
                                      // The empty notice is added after the count header, so an
                                      // empty section still shows "0 lahan" (or the matching
                                      // label) above it.
                                      if (emptyCurrent) {
                                          item {
                                              // Same section mapping as above: anything not
                                              // "fields" or "farmers" shows the crop icon.
                                              val emptyKind = when (section) {
                                                  "fields" -> EmptyKind.Field
                                                  "farmers" -> EmptyKind.Team
                                                  else -> EmptyKind.Crop
                                              }
                                              RaldazaEmpty(emptyKind, "Belum ada $resourceLabel", "Ketuk Tambah $resourceLabel untuk mulai.")
                                          }
                                      }
                                      // A field card is flagged when activeManagedPlantingByField
                                      // has its id. Editing sets editItemId and then opens the
                                      // wizard for that field. Planting archive sends the status
                                      // "archived", and delete goes through the confirmation
                                      // dialog below rather than deleting directly.
                                      when (section) {
                                          "fields" -> items(ownedCustomer.fields) { ManagedFieldCard(it, ownedCustomer.activeManagedPlantingByField.containsKey(it.id), { editItemId = it.id; wizardOpen = true }, { sectionScope.launch { controller.delete(it) } }, FieldRole.Edit, maxCardHeight = cardClamp.dp) }
                                          "farmers" -> items(ownedCustomer.farmers) { ManagedFarmerCard(it, { editItemId = it.id; wizardOpen = true }) { sectionScope.launch { controller.delete(it) } } }
                                          else -> items(ownedCustomer.plantings) { ManagedPlantingCard(it, { statusPlanting = it }, { sectionScope.launch { controller.update(it, "archived") } }, { deletePlantingId = it.id }, { onOpen(it.id) }, maxCardHeight = cardClamp.dp, onEdit = { editItemId = it.id; wizardOpen = true }) }
                                      }
                                  }
                          }
                          // Clearing editItemId first means the wizard opens for a new item in
                          // the current section, not an edit.
                          ExtendedFloatingActionButton(
                              onClick = {
                                  editItemId = null
                                  wizardOpen = true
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
              // The status sheet is shown whenever statusPlanting is set, whether or not the
              // wizard is open.
              statusPlanting?.let { target ->
                  ModalBottomSheet(onDismissRequest = { statusPlanting = null }) {
                      // The sheet content is a plain column: heading, the crop name, then one
                      // button per status.
                      Column(Modifier.fillMaxWidth().padding(RaldazaSpacing.gutter), verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
                          Text("Ubah status", style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
                          Text(target.crop_name, color = MaterialTheme.colorScheme.onSurfaceVariant)
                          // The four choices write their status key through the controller. The
                          // sheet closes only after update returns, and the buttons are disabled
                          // while the owned state reports busy.
                          listOf("tanam" to "Tanam", "berkembang" to "Berkembang", "panen" to "Panen", "gagal" to "Gagal").forEach { (status, label) -> TextButton({ sectionScope.launch { controller.update(target, status); statusPlanting = null } }, Modifier.fillMaxWidth().heightIn(min = RaldazaSpacing.touch), enabled = !ownedCustomer.busy) { Text(label) } }
                      }
                  }
              }
              // The dialog appears whenever a planting card asked for deletion, above the list or
              // the wizard.
              if (deletePlantingId != null) {
                  // Dismissing by tapping outside, by back or by "Batal" only clears the pending
                  // id and deletes nothing.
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

/**
 * Starts a workspace refresh in the given scope and returns at once; the refresh ends early if
 * that scope is cancelled.
 */
private fun launchWorkspaceRefresh(scope: CoroutineScope, controller: CustomerController) {
    scope.launch {
        controller.refreshWorkspace()
    }
}

/**
 * A list item showing a title and message chosen by the current section, at least minItem tall.
 */
@Composable
private fun LazyItemScope.EmptySectionItem(minItem: Dp, section: MutableState<String>) {
    // The section value is read straight from the shared state, and any value other than "fields"
    // or "farmers" gets the planting text.
    val (title, description) = when (section.value) {
        "fields" -> "Belum ada lahan" to
            "Tambahkan lahan untuk menyimpan wilayah dan titik lokasi kebun Anda."
        "farmers" -> "Belum ada petani" to "Akun petani bersifat opsional. Anda juga bisa melapor sendiri."
        else -> "Belum ada tanaman" to
            "Tambahkan tanaman ke lahanmu, lalu catat perkembangannya kapan saja."
    }
    // heightIn(min = minItem) lets the notice fill a given share of the list while still growing
    // when the text wraps.
    DataState(
        title = title,
        message = description,
        modifier = Modifier.heightIn(min = minItem),
    )
}

/**
 * One status option row: a radio button marked when the option equals the planting's current
 * status, followed by its label.
 */
@Composable
private fun RowScope.StatusOption(option: String, planting: ManagedPlanting, label: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null, so the radio is display only and the tap must be handled by whatever
        // makes the surrounding row selectable.
        RadioButton(
            selected = option == planting.status,
            onClick = null,
        )
        Text(label)
    }
}

/**
 * Handles a tap on a status option: closes the selection and sends a status update in the given
 * scope.
 */
private fun onStatusOptionClick(option: String, planting: ManagedPlanting, scope: CoroutineScope, selectedPlanting: MutableState<ManagedPlanting?>, controller: CustomerController) {
    // Clearing the selected planting first hides the picker at once, before any network work
    // starts.
    selectedPlanting.value = null
    // Only send an update when the chosen status differs from the current one
    if (option != planting.status) {
        scope.launch {
            // Example: choosing "panen" for a planting already in "panen" sends nothing; choosing
            // "gagal" sends an update for that planting id.
            controller.updatePlantingStatus(planting.id, option)
        }
    }
}

/**
 * Deletes the field whose id is pending and then clears the selected field; deletedField must hold
 * an id when this is called, or the non-null assertion throws.
 */
private fun confirmDeleteField(scope: CoroutineScope, deletedField: MutableState<Long?>, controller: CustomerController, selectedField: MutableState<ManagedField?>) {
    val id = deletedField.value!!
    // The pending id is copied and cleared before launching, so a confirmation dialog driven by it
    // closes immediately.
    deletedField.value = null
    scope.launch {
        controller.deleteField(id)
        // The selected field is cleared only after deleteField returns, so it stays visible while
        // the delete runs.
        selectedField.value = null
    }
}

/**
 * The shared card used by every list item: an icon tile, a title and subtitle, action buttons, and
 * an optional footer below. onOpen and onStatus add buttons only when they are not null.
 */
@Composable
private fun ManagedCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    busy: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onOpen: (() -> Unit)? = null,
    onStatus: (() -> Unit)? = null,
    footer: @Composable ColumnScope.() -> Unit = {},
) {
    // Open state of the overflow menu; it is local to each card, so two cards never share one
    // menu.
    var menuExpanded by remember { mutableStateOf(false) }
    // Large font scales don't leave room for actions in a single row
    val useStackedActions = LocalDensity.current.fontScale > 1.3f
    // The card fills the row width and gets a thin outline in the palette's line colour.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = RaldazaPalette.surface),
        border = BorderStroke(RaldazaSpacing.border, RaldazaPalette.line),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon sits in a fixed 40dp tinted tile, so titles line up across cards whatever
            // the icon.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(
                        color = RaldazaPalette.primarySubtle,
                        shape = MaterialTheme.shapes.small,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = RaldazaPalette.primary,
                )
            }
            // weight(1f) gives the texts all width left after the icon tile and the actions.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs),
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = RaldazaPalette.muted,
                )
            }
            // Example: at font scale 1.5 every action is a visible button in a column, edit and
            // delete included; at 1.3 or less edit and delete move into the overflow menu.
            if (useStackedActions) {
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
                ) {
                    if (onOpen != null) {
                        OutlinedButton(onClick = onOpen, enabled = !busy) { Text("Gambaran") }
                    }
                    if (onStatus != null) {
                        OutlinedButton(onClick = onStatus, enabled = !busy) { Text("Status") }
                    }
                    OutlinedButton(onClick = onEdit, enabled = !busy) { Text("Ubah") }
                    // Delete stays a text button in the danger colour so it reads differently from
                    // the outlined actions.
                    TextButton(onClick = onDelete, enabled = !busy) {
                        Text("Hapus", color = RaldazaPalette.danger)
                    }
                }
            } else {
                // Compact layout: optional overview and status buttons, then the overflow menu
                // holding edit and delete.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (onOpen != null) {
                        OutlinedButton(onClick = onOpen, enabled = !busy) { Text("Gambaran") }
                    }
                    if (onStatus != null) {
                        OutlinedButton(onClick = onStatus, enabled = !busy) { Text("Status") }
                    }
                    Box {
                        // The menu button is disabled while busy, so edit and delete cannot be
                        // reached through the menu during a running operation.
                        IconButton(onClick = { menuExpanded = true }, enabled = !busy) {
                            Icon(
                                imageVector = Icons.Outlined.MoreVert,
                                contentDescription = "Opsi lainnya",
                            )
                        }
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false },
                        ) {
                            // Each menu item closes the menu before calling its action, so the
                            // menu is gone when the action opens a wizard or dialog.
                            DropdownMenuItem(
                                text = { Text("Ubah") },
                                onClick = {
                                    menuExpanded = false
                                    onEdit()
                                },
                            )
                            DropdownMenuItem(
                                text = {
                                    Text("Hapus", color = RaldazaPalette.danger)
                                },
                                onClick = {
                                    menuExpanded = false
                                    onDelete()
                                },
                            )
                        }
                    }
                }
            }
        }
        // The footer is drawn below the main row, inside the card, in the card's column scope.
        footer()
    }
}

// Dropdown menu content for the managed card and a set of small state-update helpers
// used by the registration, choice and workspace screens.

private fun updateRegisterName(state: MutableState<String>, next: String) { state.value = next }
private fun updateRegisterPhone(state: MutableState<String>, next: String) { state.value = next }
private fun updateRegisterPassword(state: MutableState<String>, next: String) { state.value = next }
private fun updateRegisterConfirmPassword(state: MutableState<String>, next: String) { state.value = next }
private fun updateCustomerChoice(state: MutableState<String>, next: String) { state.value = next }
/**
 * Returns the current snapshot of the state; reading it inside composition subscribes the caller
 * to later changes.
 */
private fun readCustomerWorkspaceState(state: State<CustomerState>): CustomerState = state.value
private fun updateWorkspaceSection(state: MutableState<String>, next: String) { state.value = next }
/**
 * Unlike the setters above these are internal, so other files in the module can call them.
 */
internal fun updateWorkspaceEditItemId(state: MutableState<Long?>, next: Long?) { state.value = next }
internal fun updateWorkspaceDeletePlantingId(state: MutableState<Long?>, next: Long?) { state.value = next }
internal fun updateWorkspaceStatusPlanting(state: MutableState<ManagedPlanting?>, next: ManagedPlanting?) { state.value = next }

/**
 * The compiled form of a ManagedCard call, for the item contents that carry their own composer
 * (FarmerItemContent, FieldItemContent, PlantingItemContent). The change and default masks are
 * those of the compiled call; the JVM name keeps it apart from the composable's compiled form.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
@JvmName("managedCardWithComposer")
internal fun ManagedCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    busy: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onOpen: (() -> Unit)?,
    onStatus: (() -> Unit)?,
    footer: (@Composable ColumnScope.() -> Unit)?,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    // Wraps a call to the composable ManagedCard in a lambda and invokes it directly with the
    // given composer and a changed value of 0, so the changed and default masks passed in are not
    // forwarded. A null footer becomes an empty one.
    val card: @Composable () -> Unit = { ManagedCard(title, subtitle, icon, busy, onEdit, onDelete, onOpen, onStatus, footer ?: {}) }
    (card as Function2<Composer, Int, Unit>).invoke(composer, 0)
}

/** What a field card in the workspace is for. */
enum class FieldRole { Edit }

/**
 * A field in the workspace list: its village as subtitle, edit and delete, and a note while a
 * planting on it is still growing. The card is at most [maxCardHeight] tall.
 */
@Composable
fun ManagedFieldCard(field: ManagedField, hasActivePlanting: Boolean, onEdit: () -> Unit, onDelete: () -> Unit, role: FieldRole, maxCardHeight: Dp) {
    // heightIn(max) caps the whole card at the height worked out by the workspace.
    Box(Modifier.heightIn(max = maxCardHeight)) {
        // The subtitle falls back to adm4_code when the field has no village name. busy is fixed
        // at false here, so the card's actions stay enabled.
        ManagedCard(field.name, field.village_name ?: field.adm4_code, Icons.Outlined.Landscape, false, onEdit, onDelete) {
            // The note is drawn as the card footer only while the workspace reports an active
            // planting for this field's id.
            if (hasActivePlanting) {
                Text(
                    "Ada tanaman yang sedang tumbuh di lahan ini.",
                    modifier = Modifier.padding(horizontal = RaldazaSpacing.lg, vertical = RaldazaSpacing.sm),
                    color = RaldazaPalette.mutedStrong,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** A team farmer in the workspace list: the phone as subtitle, edit and delete. */
@Composable
fun ManagedFarmerCard(farmer: Farmer, onEdit: () -> Unit, onDelete: () -> Unit) {
    // No overview or status action and no footer, so only edit and delete appear.
    ManagedCard(farmer.name, farmer.phone, Icons.Outlined.Groups, false, onEdit, onDelete)
}

/**
 * A planting in the workspace list: its overview, status, edit, delete and, unless it is archived
 * already, archive. The card is at most [maxCardHeight] tall.
 */
@Composable
fun ManagedPlantingCard(
    planting: ManagedPlanting,
    onStatus: () -> Unit,
    onArchive: () -> Unit,
    onDelete: () -> Unit,
    onOpen: () -> Unit,
    maxCardHeight: Dp,
    onEdit: () -> Unit,
) {
    Box(Modifier.heightIn(max = maxCardHeight)) {
        // The title falls back to crop_name when the planting has no own name; the subtitle joins
        // the field name and the treatment name returned by treatmentName.
        ManagedCard(
            planting.name ?: planting.crop_name,
            "${planting.field_name} · ${treatmentName(planting.category, planting.treatment)}",
            Icons.Outlined.Grass,
            false,
            onEdit,
            onDelete,
            onOpen,
            onStatus,
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = RaldazaSpacing.lg, vertical = RaldazaSpacing.sm),
                horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The footer row shows the status badge, the recording farmer, and an archive
                // button.
                PlantingStatusBadge(planting.status)
                // weight(1f) lets the farmer name take the free width and keeps the archive button
                // at the end.
                Text("Pencatat: ${planting.farmer_name}", Modifier.weight(1f), color = RaldazaPalette.mutedStrong, style = MaterialTheme.typography.bodySmall)
                // The archive button is hidden once the status is "archived".
                if (planting.status != "archived") TextButton(onArchive) { Text("Arsipkan") }
            }
        }
    }
}

/** A planting's status as a small label. */
@Composable
internal fun PlantingStatusBadge(status: String) {
    // Known status keys map to a label and colour; any other key is shown with its first letter
    // uppercased on the muted colour, so "dipanen" shows as "Dipanen".
    val (label, color) = when (status) {
        "tanam" -> "Tanam" to RaldazaPalette.chipMint
        "berkembang" -> "Berkembang" to RaldazaPalette.successSubtle
        "panen" -> "Panen" to RaldazaPalette.harvestSubtle
        "gagal" -> "Gagal" to RaldazaPalette.dangerSubtle
        "archived" -> "Diarsipkan" to RaldazaPalette.surfaceMuted
        else -> status.replaceFirstChar { it.uppercase() } to RaldazaPalette.surfaceMuted
    }
    // Background comes before padding, so the colour fills the padded area and forms a small chip
    // around the label.
    Text(
        label,
        Modifier.background(color, MaterialTheme.shapes.small).padding(horizontal = RaldazaSpacing.sm, vertical = RaldazaSpacing.xs),
        color = RaldazaPalette.ink,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** Which list an empty state stands for; it picks the icon. */
enum class EmptyKind { Field, Team, Crop }

/** An empty list's notice: an icon for [kind], a title and a message. */
@Composable
fun RaldazaEmpty(kind: EmptyKind, title: String, message: String) {
    // The notice is centred and padded vertically by xl so it stands apart from the count header
    // above it.
    Column(
        Modifier.fillMaxWidth().padding(vertical = RaldazaSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is drawn in a tinted rounded tile of the record size.
        Box(Modifier.size(RaldazaSpacing.record).background(RaldazaPalette.successSubtle, MaterialTheme.shapes.large), contentAlignment = Alignment.Center) {
            // The when covers all three EmptyKind values, so adding a new kind makes this
            // expression fail to compile until it gets an icon.
            Icon(
                when (kind) {
                    EmptyKind.Field -> Icons.Outlined.Landscape
                    EmptyKind.Team -> Icons.Outlined.Groups
                    EmptyKind.Crop -> Icons.Outlined.Grass
                },
                contentDescription = null,
                modifier = Modifier.size(RaldazaSpacing.xxl),
                tint = RaldazaPalette.successIcon,
            )
        }
        // The title is marked as a heading for accessibility navigation.
        Text(title, Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
        Text(message, color = RaldazaPalette.mutedStrong, style = MaterialTheme.typography.bodyMedium)
    }
}
