/*
 * Pairs a LocalItem with directory names and a base name.
 */
package com.quaberio.app.local

data class ArtSubject(val item: LocalItem, val dirs: List<String>, val baseName: String)
