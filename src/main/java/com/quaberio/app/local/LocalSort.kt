package com.quaberio.app.local

/**
 * Library sort orders. Movie libraries get one extra, "Unwatched first";
 * the other orders work for both movies and series.
 */
enum class LocalSort(val label: String, val moviesOnly: Boolean = false) {
    /**
     * Constant names are the persisted value read by parse, so renaming one resets saved choices
     * to AZ.
     */
    AZ("A to Z"), ZA("Z to A"), RECENT("Recently Added"),
    YEAR_NEW("Year (newest)"), YEAR_OLD("Year (oldest)"),
    UNWATCHED("Unwatched first", moviesOnly = true);

    companion object {
        /** Sort options valid for this section (movies or series); movies-only
         *  orders are left out for series. */
        fun forSection(movies: Boolean): List<LocalSort> =
            entries.filter { !it.moviesOnly || movies }

        /**
         * A null or unknown name, or a movies-only order asked for series, falls back to AZ.
         */
        fun parse(s: String?, movies: Boolean): LocalSort =
            entries.firstOrNull { it.name == s && (movies || !it.moviesOnly) } ?: AZ
    }
}
