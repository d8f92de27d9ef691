package dev.prototype.holdon.core

/** Timing and matching thresholds for the engine. */
data class EngineConfig(
    val focusMs: Long = 300,
    val graceMs: Long = 150,
    val lostMs: Long = 500,
    val unpinnedReleaseMs: Long = 1_500,
    val maxRenderAgeMs: Long = 400,
    val matchIou: Float = 0.30f,
    val minTextSim: Float = 0.6f,
    val reticleRadiusFrac: Float = 0.10f,
    val cacheSize: Int = 64,
)
