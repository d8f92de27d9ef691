/*
 * Plays a ReplayScenario through a HoldOnEngine in time order on a replayed clock. Each frame
 * becomes a BlockFrame; WRONG_EPOCH frames carry a stale epoch and OUT_OF_ORDER ones an older
 * capture time, so the engine drops them. PIN and UNPIN actions toggle the lock's pin, and after
 * every frame the HUD is rendered and handed back through onRendered.
 */
package dev.prototype.holdon.core

class ReplayPlayer(private val scenario: ReplayScenario, translator: TextTranslator = GlossaryTranslator(scenario.glossary)) {
    private val clock = object : MonoClock {
        var ns = 0L
        override fun nowNs() = ns
    }
    val engine = HoldOnEngine(clock, translator)

    /** Every lock the HUD showed, in order, as last rendered; the pinned span in scenario ms. */
    data class Report(
        val locks: List<LockView>,
        val droppedWrongEpoch: Int,
        val droppedOutOfOrder: Int,
        val pinnedFromMs: Long?,
        val pinnedToMs: Long?,
        val meter: LatencyMeter,
    )

    fun play(): Report {
        engine.setViewport(scenario.srcW.toFloat(), scenario.srcH.toFloat())
        val locks = LinkedHashMap<Long, LockView>()
        var pinnedFrom: Long? = null
        var pinnedTo: Long? = null
        val actions = scenario.actions.sortedBy { it.ms }.toMutableList()
        fun applyActionsUpTo(ms: Long) {
            while (actions.isNotEmpty() && actions[0].ms <= ms) {
                val a = actions.removeAt(0)
                clock.ns = a.ms * 1_000_000
                val pinned = engine.hud().lock?.pinned ?: continue
                if ((a.type == ReplayActionType.PIN) != pinned) {
                    if (engine.togglePin()) pinnedFrom = a.ms else pinnedTo = a.ms
                }
            }
        }
        var lastNs = Long.MIN_VALUE
        for ((i, f) in scenario.frames.sortedBy { it.t }.withIndex()) {
            applyActionsUpTo(f.t)
            clock.ns = f.t * 1_000_000
            val epoch = if (f.kind == FrameKind.WRONG_EPOCH) engine.epoch - 1 else engine.epoch
            val captureNs = if (f.kind == FrameKind.OUT_OF_ORDER && lastNs != Long.MIN_VALUE) lastNs - 1_000_000 else clock.ns
            if (f.kind == FrameKind.NORMAL) lastNs = captureNs
            engine.onFrame(BlockFrame(i.toLong(), captureNs, epoch, f.blocks))
            val hud = engine.hud()
            hud.lock?.let { locks[it.token] = it }
            engine.onRendered(hud)
        }
        applyActionsUpTo(scenario.durationMs)
        return Report(locks.values.toList(), engine.droppedWrongEpoch, engine.droppedOutOfOrder, pinnedFrom, pinnedTo, engine.meter)
    }
}
