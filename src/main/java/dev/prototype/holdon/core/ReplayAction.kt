package dev.prototype.holdon.core

/** A scripted user action at [ms] into a replay. */
data class ReplayAction(val ms: Long, val type: ReplayActionType)
