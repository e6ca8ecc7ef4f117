/*
 * Callable that writes each string it receives into the shared Compose state `playing`.
 */
package id.raldaza.ui

import androidx.compose.runtime.MutableState

internal class JournalDetailPlayingHandler(
    private val playing: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        playing.value = value
    }
}
