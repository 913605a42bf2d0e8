package com.quaberio.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.quaberio.app.CatalogViewModel
import com.quaberio.app.data.AppSettings
import com.quaberio.app.data.HiddenCategories
import com.quaberio.app.data.ParentalKind

/** Item content of the category list: one [CategoryRow] per category, toggling its hidden state. */
class ParentalScreenCategoryItem(
    private val list: List<*>,
    private val settings: AppSettings,
    private val kind: ParentalKind,
    private val isTv: Boolean,
    private val vm: CatalogViewModel
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        sourceInformation(p3, "C15@812L17:UniqueItems.kt#ehtiss")
        var dirty = p4
        // Bits 1-2 record whether p1 changed (4) or stayed the same (2). They are only computed
        // when the caller left them unset.
        if (p4 and 6 == 0) {
            dirty = dirty or if (p3.changed(p1)) 4 else 2
        }
        // Bits 4-5 do the same for the item index p2 (32 changed, 16 same).
        if (p4 and 0x30 == 0) {
            dirty = dirty or if (p3.changed(p2)) 32 else 16
        }
        // Skips only when the masked bits equal 146 (2 | 16 | 128) with bit 0 clear: both
        // arguments are unchanged and no forced recompose.
        if (dirty and 0x93 == 146 && p3.skipping) {
            p3.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -150811202, dirty, -1, "com.quaberio.app.ui.uniqueItems.<anonymous> (UniqueItems.kt:15)")
            }
            val changed1 = dirty and 0xe
            // The index must be within range of list, and every element must be a String.
            // Otherwise this throws.
            val str = list[p2] as String
            p3.startReplaceGroup(-925306206)
            sourceInformation(p3, "C*220@10607L36,220@10579L64:ParentalScreen.kt#5xj89n")
            // A row counts as shown exactly when the category is not hidden for this kind.
            val shown = !HiddenCategories.isHidden(settings, kind, str)
            p3.startReplaceGroup(385796230)
            sourceInformation(p3,
                "CC(remember):ParentalScreen.kt#9igjgp")
            // The remembered toggle is rebuilt when vm, kind or the category changes, so it never
            // toggles a stale category.
            val invalid = p3.changedInstance(vm) or p3.changed(kind) or
                ((changed1 and 0x70 xor 0x30) > 32 && p3.changed(str) || changed1 and 0x30 == 32)
            var rememberedValue = p3.rememberedValue()
            if (invalid || rememberedValue === Composer.Empty) {
                rememberedValue = {
                    vm.toggleCategoryHidden(kind, str)
                }
                p3.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val callback = rememberedValue as () -> Unit
            p3.endReplaceGroup()
            CategoryRow(str, shown, isTv, callback, p3, changed1 shr 3 and 0xe)
            p3.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
