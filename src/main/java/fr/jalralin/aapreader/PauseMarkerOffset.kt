package fr.jalralin.aapreader

/** Pause marker: offset in clean text + pause length in ms. */
internal data class PauseMarkerOffset(val offset: Int, val ms: Long)
