package com.quaberio.app.local

import android.content.Context

/** Persisted sort orders, one for movies and one for shows. */
class SortStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("clones_local_sort", Context.MODE_PRIVATE)
    /**
     * An unset key passes null to LocalSort.parse; values are stored by name.
     */
    fun get(movies: Boolean) = LocalSort.parse(prefs.getString(if (movies) "movies" else "shows", null), movies)
    fun set(movies: Boolean, s: LocalSort) = prefs.edit().putString(if (movies) "movies" else "shows", s.name).apply()
}
