/*
 * Bundles a season's episodes, label and optional poster; season may be null.
 */
package com.quaberio.app.local

data class SeasonGroup(val season: Int?, val label: String, val posterUri: String?, val episodes: List<LocalItem>)
