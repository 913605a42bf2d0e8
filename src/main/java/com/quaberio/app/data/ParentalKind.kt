package com.quaberio.app.data

/** Content kinds whose category locks are kept apart; [key] prefixes the stored lock keys, so a Movies
 *  'Adult' shield never collides with the same name for Series. */
enum class ParentalKind(val key: String, val label: String) {
    /**
     * These keys are part of stored lock keys, so renaming one orphans the locks already saved for
     * it.
     */
    LIVE("live", "LIVE CATEGORIES"),
    MOVIE("movie", "MOVIES CATEGORIES"),
    SERIES("series", "SERIES CATEGORIES");

    companion object {
        /**
         * Every ContentKind other than MOVIE and SERIES shares the LIVE lock namespace.
         */
        fun of(kind: ContentKind): ParentalKind = when (kind) {
            ContentKind.MOVIE -> MOVIE
            ContentKind.SERIES -> SERIES
            else -> LIVE
        }
    }
}
