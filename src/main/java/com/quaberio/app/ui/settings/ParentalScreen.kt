package com.quaberio.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.data.HiddenCategories
import com.quaberio.app.data.ParentalKind
import com.quaberio.app.ui.theme.cardSubInk
import com.quaberio.app.ui.theme.glassy
import com.quaberio.app.ui.theme.Ink
import com.quaberio.app.ui.theme.surf
import com.quaberio.app.ui.uniqueItems

@Composable
private fun CategoryList(
    state: CatalogUiState,
    vm: CatalogViewModel,
    kind: ParentalKind,
    isTv: Boolean,
) {
    // The category list is recomputed only when the channels or the kind change, not on every
    // recomposition.
    val cats = remember(state.channels, kind) { state.parentalCategories(kind) }
    val s = state.settings
    // Only categories in the current list are counted, so hidden entries for categories that are
    // no longer listed do not add to the total.
    val hiddenCount = cats.count { HiddenCategories.isHidden(s, kind, it) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) {
            Text(
                "${cats.size} categories · $hiddenCount hidden",
                color = cardSubInk(0.85f),
                fontSize = if (isTv) 13.sp else 12.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .background(surf(Color(0xFF171415)).glassy(), RoundedCornerShape(22.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
        RevealSwitch(state.revealHidden, isTv) { on -> vm.onRevealChanged(on) }
    }
    // The header with the count and the reveal switch is still drawn when the list is empty.
    if (cats.isEmpty()) {
        Text(
            "Sign in to see categories",
            color = Ink.copy(alpha = 0.7f),
            modifier = Modifier.padding(20.dp),
        )
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(if (isTv) 6.dp else 5.dp),
    ) {
        // The kind is part of the key, so a category name that appears under two kinds still gets
        // a distinct key for each.
        uniqueItems(cats, id = { cat -> "${kind.name}:$cat" }) { cat ->
            val hidden = HiddenCategories.isHidden(s, kind, cat)
            // The toggle sends the opposite of the hidden state read when this row was composed.
            CategoryRow(
                category = cat,
                hidden = hidden,
                isTv = isTv,
                onToggle = { vm.onCategoryHiddenChanged(kind, cat, !hidden) },
            )
        }
    }
}

const val PARENTAL_REVEAL_TAG = "parentalReveal"
const val PARENTAL_ROW_TAG = "parentalRow:"
const val PARENTAL_TAB_TAG = "parentalTab:"
const val PIN_KEY_TAG = "pinKey:"

/** Keys of the PIN pad, row by row. */
private val KEYS = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "\u232b", "0", "OK")
