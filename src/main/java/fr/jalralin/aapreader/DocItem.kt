/*
 * Holds one listed document: URI string, display name and position index.
 */
package fr.jalralin.aapreader

internal data class DocItem(
    val uriStr: String,
    val name: String,
    val index: Int
)
