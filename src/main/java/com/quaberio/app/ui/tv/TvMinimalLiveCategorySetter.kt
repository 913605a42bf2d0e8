package com.quaberio.app.ui.tv

import com.quaberio.app.CatalogViewModel

internal class TvMinimalLiveCategorySetter(
    private val viewModel: CatalogViewModel,
) : (String) -> Unit {
    /**
     * Passes the category string unchanged to setCategory.
     */
    override fun invoke(category: String) = viewModel.setCategory(category)
}
