/*
 * Holds a file's name, URI string and directory names.
 */
package com.quaberio.app.local

data class ArtFile(val name: String, val uri: String, val dirs: List<String>)
