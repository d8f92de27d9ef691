package dev.prototype.holdon.core

/** One detected block: its text and its box. */
data class DetectedBlock(val text: String, val box: FRect)
