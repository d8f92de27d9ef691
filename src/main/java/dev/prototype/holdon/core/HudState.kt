/*
 * What the HUD shows for one render: the reticle, the focus progress, the held lock and a hint.
 */
package dev.prototype.holdon.core

data class HudState(
    val epoch: Int,
    val reticleX: Float,
    val reticleY: Float,
    val reticleR: Float,
    val progress: Float,
    val lock: LockView?,
    val hint: String,
)
