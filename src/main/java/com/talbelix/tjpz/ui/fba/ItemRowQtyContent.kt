/*
 * Renders the quantity editor for one item row. It shows a digit-only field whose Done action
 * parses qty and either shows a toast prompt or sends the number to viewModel.editItemQty(idx, q)
 * and clears editRow. qty and editRow belong to the caller, so typed text and closing the editor
 * are seen outside. Whenever row.sku changes, the field takes focus and the keyboard opens after a
 * short wait.
 */
package com.talbelix.tjpz.ui.fba

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlin.Pair

@Composable
internal fun ItemRowQtyContent(
    context: Context,
    viewModel: FbaPackViewModel,
    idx: Int,
    row: FbaPackViewModel.ItemRow,
    qty: MutableState<String>,
    editRow: MutableState<Pair<Int, FbaPackViewModel.ItemRow>?>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("件数（改 0 = 删除该行）", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        val qtyFocus = remember { FocusRequester() }
        val kbCtl = LocalSoftwareKeyboardController.current
        OutlinedTextField(
            value = qty.value,
            onValueChange = { qty.value = it.filter { c -> c.isDigit() } },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(qtyFocus),
            singleLine = true,
            label = { Text("件数（新）") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            keyboardActions = remember(context, viewModel, idx) {
                KeyboardActions(
                    onDone = {
                        val q = qty.value.toIntOrNull()
                        if (q == null) {
                            Toast.makeText(context, "请输入件数（改 0 = 删除该行）", Toast.LENGTH_SHORT).show()
                        } else {
                            // The value goes to editItemQty unchanged, 0 included, and editRow is
                            // cleared only after a parse succeeds.
                            viewModel.editItemQty(idx, q)
                            editRow.value = null
                        }
                    }
                )
            },
        )
        // Keyed on row.sku, so focus is requested again only when a different SKU is shown, not on
        // every recomposition.
        LaunchedEffect(row.sku) {
            focusQtyAndShowKeyboard(qtyFocus, kbCtl)
        }
    }
}
