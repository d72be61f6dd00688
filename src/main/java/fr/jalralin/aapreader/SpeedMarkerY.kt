package fr.jalralin.aapreader

/** Marker mapped to content Y position. */
internal data class SpeedMarkerY(val y: Float, val pxPerSec: Float)
