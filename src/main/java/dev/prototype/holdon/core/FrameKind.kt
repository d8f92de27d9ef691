package dev.prototype.holdon.core

/** Kind of a replay frame: a normal one, or an injected wrong-epoch or
 *  out-of-order frame. */
enum class FrameKind { NORMAL, WRONG_EPOCH, OUT_OF_ORDER }
