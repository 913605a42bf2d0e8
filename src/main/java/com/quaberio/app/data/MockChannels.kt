/*
 * A fixed list of eight category names, with "All" first.
 */
package com.quaberio.app.data

val DEFAULT_CATEGORIES: List<String> = listOf("All", "News", "Sports", "Movies", "Entertainment", "Kids", "Documentary", "Music")
