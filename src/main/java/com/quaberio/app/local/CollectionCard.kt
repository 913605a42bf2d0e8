/*
 * A folder card with its path, optional poster URI, title count and alternate posters.
 */
package com.quaberio.app.local

data class CollectionCard(val name: String, val path: List<String>, val posterUri: String?, val titles: Int,
                          val posterAlts: List<String> = emptyList())
