/*
 * Renders a multi-line description field that offers matches from the account's history in a
 * dropdown, keeps a 5000-character counter, and shows a status banner below. On each recomposition
 * the current text goes through the caller's suggestions lambda, and the results open the menu
 * only while the field is enabled and focused, no suggestion has just been applied, and the user
 * has not dismissed the menu for this exact text. Typing clears both the applied and dismissed
 * flags. Picking a suggestion sets them, so the menu stays shut until the next edit.
 */
package id.raldaza.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import id.raldaza.customer.DescriptionSuggestion
import id.raldaza.ui.components.RaldazaInputField
import id.raldaza.ui.components.InfoBanner
import id.raldaza.ui.components.BannerType
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing

/**
 * The caller owns the text: every edit and every picked suggestion is passed to onChange, and
 * nothing changes on screen until the new value comes back through the value parameter.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DescriptionInput(
    label: String,
    value: String,
    error: String?,
    enabled: Boolean,
    suggestions: (String) -> List<DescriptionSuggestion>,
    onChange: (String) -> Unit,
) {
    // Updated only by onFocusChanged on the field. A plain remember means it starts false again
    // after the state is recreated.
    var focused by remember { mutableStateOf(false) }
    // Saved across configuration changes, so the success banner and the closed menu survive a
    // rotation. It stays true until the next keystroke, because only onValueChange resets it.
    var suggestionApplied by rememberSaveable { mutableStateOf(false) }
    // Holds the exact text at which the menu was closed. For example, dismissing at "padi" stores
    // "padi", and the menu can reopen once the value is anything else.
    var resultsDismissedFor by remember { mutableStateOf<String?>(null) }
    // Called with the raw, untrimmed value on every recomposition without caching, so the lambda
    // runs that often.
    val matches = suggestions(value)
    // All five conditions must hold. An empty match list alone keeps the menu closed even when the
    // field is focused.
    val showSuggestions = enabled &&
        focused &&
        !suggestionApplied &&
        resultsDismissedFor != value &&
        matches.isNotEmpty()

    Column(verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm)) {
        // A tap on the anchor that asks to expand only clears the dismissal. If suggestionApplied
        // is still true, showSuggestions stays false and the menu does not open.
        ExposedDropdownMenuBox(
            expanded = showSuggestions,
            onExpandedChange = { expanded ->
                resultsDismissedFor = if (expanded) null else value
            },
        ) {
            // onValueChange resets both flags before forwarding, so any edit after applying a
            // suggestion makes matches eligible to show again. A caller-provided error takes
            // precedence over the length message, and exactly 5000 characters is not an error.
            RaldazaInputField(
                label = label,
                value = value,
                onValueChange = {
                    suggestionApplied = false
                    resultsDismissedFor = null
                    onChange(it)
                },
                placeholder = "Mulai ketik deskripsi kondisi lahan atau tanaman...",
                singleLine = false,
                minLines = 3,
                isError = error != null || value.length > 5000,
                supportingText = error ?: if (value.length > 5000) "Catatan maksimal 5000 karakter." else null,
                enabled = enabled,
                modifier = Modifier
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable, enabled)
                    .onFocusChanged { focused = it.isFocused },
            )
            // Height is capped at the sum of two spacing tokens. An outside tap records the
            // current text as dismissed rather than closing the menu directly.
            ExposedDropdownMenu(
                expanded = showSuggestions,
                onDismissRequest = { resultsDismissedFor = value },
                modifier = Modifier.heightIn(max = RaldazaSpacing.detailCover + RaldazaSpacing.action),
                shape = MaterialTheme.shapes.large,
                containerColor = RaldazaPalette.surface,
            ) {
                // Header row that shows how many matches are listed.
                Row(
                    modifier = Modifier.padding(horizontal = RaldazaSpacing.lg, vertical = RaldazaSpacing.sm),
                    horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Outlined.History,
                        contentDescription = null,
                        modifier = Modifier.size(RaldazaSpacing.badgeIcon),
                        tint = RaldazaPalette.primary,
                    )
                    Text(
                        "Saran riwayat akun Anda (${matches.size})",
                        style = MaterialTheme.typography.labelMedium,
                        color = RaldazaPalette.primary,
                    )
                }
                // Picking a suggestion sets suggestionApplied and records the new text as dismissed. This
                // keeps the menu closed right after the field is filled.
                matches.forEach { suggestion ->
                    DropdownMenuItem(
                        text = {
                            val query = value.trim()
                            val start = suggestion.text.indexOf(query, ignoreCase = true)
                            Text(
                                // Bold the part of the suggestion that matches the typed text.
                                buildAnnotatedString {
                                    // Happens when the trimmed query does not occur in the
                                    // suggestion text. Then the text is shown without
                                    // highlighting.
                                    if (start < 0) {
                                        append(suggestion.text)
                                    } else {
                                        // Example: value " Daun " trims to "Daun" and suggestion
                                        // "daun kuning" gives start 0. The bold span is "daun" in
                                        // the suggestion's own casing, followed by " kuning".
                                        append(suggestion.text.substring(0, start))
                                        pushStyle(
                                            SpanStyle(
                                                color = RaldazaPalette.primary,
                                                fontWeight = FontWeight.Bold,
                                            )
                                        )
                                        // The match was found by comparing character by character,
                                        // ignoring case, so the matched span has query.length
                                        // characters and the end index stays within the text.
                                        append(suggestion.text.substring(start, start + query.length))
                                        // Closes the bold style so the remaining text is appended
                                        // plain.
                                        pop()
                                        // With a blank query, start is 0 and the bold span is
                                        // empty, so the whole suggestion lands here unstyled.
                                        append(suggestion.text.substring(start + query.length))
                                    }
                                },
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        },
                        trailingIcon = {
                            Surface(
                                shape = MaterialTheme.shapes.small,
                                color = RaldazaPalette.primarySubtle,
                            ) {
                                // Badge with the suggestion's uses count.
                                Text(
                                    text = "Dipakai ${suggestion.uses}x",
                                    modifier = Modifier.padding(
                                        horizontal = RaldazaSpacing.sm,
                                        vertical = RaldazaSpacing.xs,
                                    ),
                                    color = RaldazaPalette.primary,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        },
                        onClick = {
                            suggestionApplied = true
                            resultsDismissedFor = suggestion.text
                            onChange(suggestion.text)
                        },
                    )
                }
                // Footer hint shown under the last suggestion.
                Text(
                    "Ketuk saran untuk mengisi; teks tetap bisa diedit.",
                    modifier = Modifier.padding(
                        horizontal = RaldazaSpacing.lg,
                        vertical = RaldazaSpacing.sm,
                    ),
                    color = RaldazaPalette.mutedStrong,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Counts value.length, which is UTF-16 units rather than visible characters, and turns to
        // the danger color only above 5000.
        Text(
            "${value.length} / 5000",
            modifier = Modifier.align(Alignment.End),
            style = MaterialTheme.typography.bodySmall,
            color = if (value.length > 5000) RaldazaPalette.danger else RaldazaPalette.mutedStrong,
        )
        // Only the first true branch renders. When none applies, for example a focused field with
        // matches, nothing is shown here.
        when {
            // Checked before the blank test, so the success banner wins whenever a suggestion was
            // just applied.
            suggestionApplied -> InfoBanner(
                "Saran riwayat diterapkan. Anda tetap dapat menambah atau mengedit teks.",
                type = BannerType.Success,
            )
            // Covers both empty and whitespace-only text.
            value.isBlank() -> InfoBanner(
                "Ketik minimal 2 huruf. Saran dari riwayat akun Anda akan muncul saat mengetik.",
                type = BannerType.Info,
            )
            // Uses the trimmed length, so "a " counts as one letter and shows no message.
            focused && value.trim().length >= 2 && matches.isEmpty() -> Text(
                "Belum ada saran yang cocok. Anda tetap bisa mengetik sendiri.",
                style = MaterialTheme.typography.bodySmall,
                color = RaldazaPalette.mutedStrong,
            )
        }
    }
}
