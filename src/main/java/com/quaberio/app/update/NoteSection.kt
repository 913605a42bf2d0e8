/*
 * Pairs one heading with its notes, forming each entry of PatchNotes sections.
 */
package com.quaberio.app.update

data class NoteSection(val heading: String, val notes: List<String>)
