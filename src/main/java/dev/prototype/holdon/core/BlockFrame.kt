package dev.prototype.holdon.core

/**
 * One frame: its id, capture timestamp, epoch, and the detected blocks.
 */
data class BlockFrame(val frameId: Long, val captureNs: Long, val epoch: Int, val blocks: List<DetectedBlock>)
