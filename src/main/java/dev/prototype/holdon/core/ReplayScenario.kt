package dev.prototype.holdon.core

/** A replay scenario: source geometry + frames + scripted actions. */
data class ReplayScenario(
    val name: String,
    val srcW: Int,
    val srcH: Int,
    val frames: List<ReplayFrame>,
    val actions: List<ReplayAction>,
    val durationMs: Long,
    val glossary: Map<String, String>,
)
