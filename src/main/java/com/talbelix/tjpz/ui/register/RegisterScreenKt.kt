/*
 * A single-line field for entering scanned codes that keeps its own editing state, seeded from the
 * caller's value. Typed text is uppercased and passed up through onValueChange. The Done key and
 * the send button both run commit, which applies commitTransform and reports through onCommit. The
 * clear button empties the field and notifies both onValueChange and onClear.
 */
package com.talbelix.tjpz.ui.register

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue

@Composable
private fun ScanInputField(
    value: String,
    label: String,
    onValueChange: (String) -> Unit,
    commitTransform: (String) -> String,
    enabled: Boolean = true,
    onScan: () -> Unit,
    onClear: () -> Unit,
    onCommit: (String) -> Unit
) {
    // Keyed on value, so each new value from the caller replaces local edits and puts the cursor
    // at the end; for "AB12" the selection is 4.
    var tv by remember(value) {
        mutableStateOf(TextFieldValue(text = value, selection = TextRange(value.length)))
    }
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Commits the transformed text (or the raw text if the transform yields nothing)
    // and selects it so the next scan replaces it.
    fun commit() {
        val committed = commitTransform(tv.text)
        if (committed.isNotEmpty()) {
            onCommit(committed)
            tv = TextFieldValue(committed, selection = TextRange(0, committed.length))
        } else {
            // When the transform yields an empty string, the field and its selection are left
            // unchanged.
            onCommit(tv.text)
        }
        // Focus stays on the field for the next scan, while the soft keyboard is hidden.
        focusRequester.requestFocus()
        keyboardController?.hide()
    }

    // The field uppercases input before storing and reporting it, so later transforms only ever
    // see uppercase text.
    OutlinedTextField(
        value = tv,
        onValueChange = {
            val up = it.text.uppercase()
            tv = it.copy(text = up)
            onValueChange(up)
        },
        label = { Text(label) },
        singleLine = true,
        enabled = enabled,
        trailingIcon = {
            Row {
                // The clear button is shown only while the field has text.
                if (tv.text.isNotEmpty()) {
                    IconButton(onClick = {
                        tv = TextFieldValue("")
                        onValueChange("")
                        onClear()
                    }) { Icon(Icons.Filled.Clear, "Clear") }
                }
                // The send button is always shown, so an empty field can still be committed.
                IconButton(onClick = { commit() }) { Icon(Icons.Filled.Send, "Commit") }
            }
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(onDone = { commit() }),
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
    )
}
