/*
 * On each Unit emission, refreshes the UI state's resume field from repo.resumeAll().
 */
package com.quaberio.app.local

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ResumeAllCollector(
    private val model: LocalMediaViewModel
) : FlowCollector<Unit> {
    /**
     * update may retry this lambda, calling resumeAll more than once.
     */
    override suspend fun emit(value: Unit) = model._ui.update { it.copy(resume = model.repo.resumeAll()) }
}
