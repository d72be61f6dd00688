package fr.jalralin.aapreader

/** Pause marker Y position in content. */
internal data class PauseMarkerY(val y: Float, val ms: Long)
