package com.talbelix.tjpz.ui.register

import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.domain.BatchBuilder
import com.talbelix.tjpz.ui.common.SoundFx

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

fun RegisterViewModel.completeAndOpenNew() {
    viewModelScope.launch {
        val s = _state.value
        val pkg = s.currentPkg ?: run { showToast("箱子是空的，请先登记内容", SoundFx.Kind.ERROR); return@launch }
        // In repeat mode, an unchanged box is discarded rather than completed.
        if (s.repeatMode && !hasChanges(s)) {
            resetWorkspaceForLeave()
            showToast("已取消，回到空白操作页", SoundFx.Kind.NONE)
            return@launch
        }
        // Any non-null validation result blocks completion; only the blocked flag is set here.
        if (BatchBuilder.validateCompletable(pkg, s.items, s.media) != null) {
            _state.update { it.copy(completeBlocked = true) }
            return@launch
        }
        doCompleteAndOpenNew(pkg.id)
    }
}
