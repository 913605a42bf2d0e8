package com.quaberio.app.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Passes every captured argument, then the composer and force flag, to HomeScreenItem in the same
 * order as declared.
 */
class HomeScreenItemLambda(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val color: Long,
    val selected: Boolean,
    val label: String?,
    val onClick: () -> Unit,
    val onLongClick: () -> Unit,
    val modifier: Modifier,
    val enabled: Boolean,
    val index: Int,
    val count: Int
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, force: Int) {
        HomeScreenItem(icon, title, subtitle, color, selected, label, onClick, onLongClick, modifier, enabled, index, count, composer, force)
    }
}
