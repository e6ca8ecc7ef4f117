/*
 * Holds fixed composable lambdas for a customer wizard's buttons and confirmation text. Each field
 * is built once, when the object is first used, and the same instance can then be passed on every
 * recomposition instead of a new lambda. Seven are RowScope content for button slots;
 * discardFormText takes no receiver.
 */
package id.raldaza.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import id.raldaza.ui.theme.RaldazaSpacing

@Suppress("unused")
public object ComposableSingletonsCustomerWizard {
  /**
   * The icon has a null content description because the text beside it already names the action,
   * and the spacer sets the gap between icon and label.
   */
  internal val addPrepFertilizerButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(imageVector = Icons.Outlined.Add, contentDescription = null,
                    modifier = Modifier.size(RaldazaSpacing.badgeIcon))
                Spacer(modifier = Modifier.width(RaldazaSpacing.sm))
                Text("Tambah pupuk persiapan")
  }

  internal val cancelFertilizerLabel: @Composable (RowScope.() -> Unit) = {
    Text("Batal mengisi pupuk")
  }

  internal val cancelCropTypeLabel: @Composable (RowScope.() -> Unit) = {
    Text("Batal membuat jenis")
  }

  internal val discardInputLabel: @Composable (RowScope.() -> Unit) = {
    Text("Buang isian")
  }

  internal val continueEditingLabel: @Composable (RowScope.() -> Unit) = {
    Text("Lanjut mengisi")
  }

  /**
   * Having no RowScope receiver, this fits any slot that takes a plain composable.
   */
  internal val discardFormText: @Composable (() -> Unit) = {
    Text("Isian form ini akan dibuang. Lahan atau petani yang sudah kamu simpan tetap ada.")
  }

  internal val useDateLabel: @Composable (RowScope.() -> Unit) = {
    Text("Pakai tanggal")
  }

  internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
    Text("Batal")
  }
}
