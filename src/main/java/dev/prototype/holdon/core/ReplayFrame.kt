package dev.prototype.holdon.core

/** One scripted frame of a replay: its time in ms, its blocks and how it is injected. */
data class ReplayFrame(val t: Long, val blocks: List<DetectedBlock>, val kind: FrameKind = FrameKind.NORMAL)
