/*
 * Pairs a list of folder cards with a list of LocalItems.
 */
package com.quaberio.app.local

data class CollectionLevel(val folders: List<CollectionCard>, val items: List<LocalItem>)
