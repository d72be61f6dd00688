/*
 * Holds the parsed result: clean text, speed and pause markers by text offset, and defaultMpm.
 */
package fr.jalralin.aapreader

internal data class ParsedAap(
    val cleanText: String,
    val speedMarkers: List<SpeedMarkerOffset>,
    val pauseMarkers: List<PauseMarkerOffset>,
    val defaultMpm: Float
)
