package fr.jalralin.aapreader

/** Raw parsed marker: offset in clean text + speed in px/s. */
internal data class SpeedMarkerOffset(val offset: Int, val pxPerSec: Float)
