/*
 * Turns a stream of detected text blocks into one held selection and its English translation.
 * onFrame filters each accepted frame, and trackLock follows the current lock before
 * selectCandidate looks at the block under the reticle, promoting it to a lock once it has stayed
 * there for focusMs. ensureTranslation sends asynchronous requests whose callbacks fill the cache
 * or the failure map. hud turns this state into a HudState, and onRendered takes that snapshot
 * back to record latencies. The epoch, translationGen and the lock token let stale frames,
 * callbacks and snapshots be recognised and ignored.
 */
package dev.prototype.holdon.core

import kotlin.math.max
import kotlin.math.min

/**
 * The hold-on state machine.
 *
 * Lifecycle of a lock:
 *   candidate (reticle holds the same text) --focusMs--> lock, tracked=true
 *   tracked lock --lostMs(miss)--> tracked=false, lock kept so a reacquire revives it
 *   missed for unpinnedReleaseMs --> lock dropped  (pinned locks never drop here)
 *   pin toggle: a pinned lock suspends candidate selection.
 *
 * Key rules:
 *  - Translation identity is the NORMALIZED text.
 *  - Frames from another epoch or not newer than the last accepted one are dropped.
 *  - A new viewport epoch discards the candidate and any unpinned lock; a pinned
 *    lock is kept but marked untracked.
 */
class HoldOnEngine(
    private val clock: MonoClock,
    private val translator: TextTranslator,
    val config: EngineConfig = EngineConfig(),
    val meter: LatencyMeter = LatencyMeter(),
) {
    /**
     * firstNs is the capture time when this text first sat under the reticle, and focus time is
     * counted from it; lastSeenNs drives the grace expiry and the HUD staleness check.
     */
    private class Cand(var text: String, var norm: String, var box: FRect, val firstNs: Long, var lastSeenNs: Long)

    /**
     * token is unique per lock, so onRendered can tell a snapshot of a replaced lock; lockedNs is
     * clock time at locking, while acquireNs is the candidate's first capture time.
     */
    private class Lock(
        val token: Long,
        val text: String,
        val norm: String,
        var box: FRect,
        /** Capture time of the last frame in which this lock was matched. */
        var lastSeenNs: Long,
        var frameId: Long,
        val lockedNs: Long,
        val acquireNs: Long,
    ) {
        var tracked = true
        var pinned = false
        /**
         * Set by onRendered so the English latencies are recorded at most once per lock.
         */
        var englishRecorded = false
    }

    var epoch = 0
        private set
    private var viewW = 0f
    private var viewH = 0f
    private var cand: Cand? = null
    private var lock: Lock? = null
    /**
     * Long.MIN_VALUE lets the first frame after an epoch change pass the ordering check; hud also
     * reads it to compute focus progress.
     */
    private var lastCaptureNs = Long.MIN_VALUE
    /**
     * Stops frame_to_box from being recorded twice when the same frame is rendered in several HUD
     * updates.
     */
    private var lastRenderedFrameId = -1L
    private var tokenSeq = 0L
    private var translationGen = 0

    /**
     * The third constructor argument selects access order, so reads, including the one in hud,
     * refresh an entry; removeEldestEntry then evicts the least recently used text once size
     * exceeds config.cacheSize.
     */
    private val cache = object : LinkedHashMap<String, String>(16, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, String>?) =
            size > config.cacheSize
    }
    private val failures = HashMap<String, TranslationResult.Failed>()
    private val inFlight = HashSet<String>()
    var translationRequests = 0
        private set
    var cacheHits = 0
        private set
    var ignoredStaleTranslations = 0
        private set
    var droppedOutOfOrder = 0
        private set
    var droppedWrongEpoch = 0
        private set
    var framesAccepted = 0
        private set

    val reticleX: Float get() = viewW / 2f
    val reticleY: Float get() = viewH / 2f
    /**
     * For example, a 1080 by 1920 view with reticleRadiusFrac 0.1 gives a radius of 108.
     */
    private val reticleR: Float get() = min(viewW, viewH) * config.reticleRadiusFrac

    /**
     * Any size change enters a new viewport epoch; an unchanged size is a no-op.
     */
    fun setViewport(w: Float, h: Float) {
        if (w == viewW && h == viewH) return
        viewW = w; viewH = h
        invalidateGeometry()
    }

    /**
     * Starts a new epoch: drops the candidate and any unpinned lock, and marks a
     * pinned lock untracked. Cached translations are kept.
     */
    fun invalidateGeometry() {
        epoch++
        cand = null
        lastCaptureNs = Long.MIN_VALUE
        lock?.let {
            if (it.pinned) it.tracked = false else lock = null
        }
    }

    fun hasLock(): Boolean = lock != null

    /** Returns the new pin state, or false when there is no lock. */
    fun togglePin(): Boolean {
        val l = lock ?: return false
        l.pinned = !l.pinned
        if (l.pinned) cand = null
        return l.pinned
    }

    fun onModelReady() {
        // Forgetting failures clears MODEL_MISSING from the HUD; the lock's text is requested
        // again unless it is cached or already in flight.
        failures.clear()
        lock?.let { ensureTranslation(it.norm) }
    }

    fun onFrame(f: BlockFrame): Boolean {
        if (f.epoch != epoch) {
            droppedWrongEpoch++; return false
        }
        // Frames are ordered by capture time; frames not newer than the last one are dropped.
        if (f.captureNs <= lastCaptureNs) {
            droppedOutOfOrder++; return false
        }
        lastCaptureNs = f.captureNs
        framesAccepted++
        val blocks = f.blocks.filter {
            // Zero-area boxes and text without Japanese never reach tracking or candidate
            // selection.
            it.box.width > 0f && it.box.height > 0f && JapaneseText.containsJapanese(it.text)
        }
        // The lock is tracked first so that selectCandidate can skip the very block the lock
        // matched.
        val lockHit = trackLock(f, blocks)
        selectCandidate(f, blocks, lockHit)
        return true
    }

    private fun overlapsReticle(b: DetectedBlock) = b.box.distanceTo(reticleX, reticleY) <= reticleR

    /** Nearest block within the reticle; ties go to the smaller box. */
    private fun pickUnderReticle(blocks: List<DetectedBlock>): DetectedBlock? =
        blocks.filter(::overlapsReticle)
            .minWithOrNull(compareBy({ it.box.distanceTo(reticleX, reticleY) }, { it.box.area }))

    /** Best identity match for a locked [norm]. With a previous box, similar text must
     *  also overlap or lie near it; without one, the text must be near-identical and
     *  the block nearest the reticle wins. */
    private fun match(blocks: List<DetectedBlock>, norm: String, prev: FRect?): DetectedBlock? {
        var best: DetectedBlock? = null
        var bestScore = -1f
        for (b in blocks) {
            val sim = JapaneseText.similarity(JapaneseText.normalize(b.text), norm)
            if (prev != null) {
                if (sim < config.minTextSim) continue
                val iou = b.box.iou(prev)
                // For a previous box of 200 by 50, a block whose centre is within 100 counts as
                // near even with no overlap.
                val near = b.box.centerDistance(prev) <= max(prev.width, prev.height) * 0.5f
                if (iou >= config.matchIou || near) {
                    // Similarity adds only a hundredth of its value, so overlap decides and
                    // similarity separates near-equal overlaps.
                    val score = iou + 0.01f * sim
                    if (score > bestScore) { bestScore = score; best = b }
                }
            } else if (sim >= 0.9f) {
                // The distance penalty is tiny: a block 500 away loses 0.005, so it mostly breaks
                // ties between equally similar texts.
                val score = sim - b.box.distanceTo(reticleX, reticleY) / 100_000f
                if (score > bestScore) { bestScore = score; best = b }
            }
        }
        return best
    }

    /** Returns the block that still matches the lock, updating the lock's geometry
     *  when it does; otherwise marks the lock untracked after lostMs and drops an
     *  unpinned lock after unpinnedReleaseMs. */
    private fun trackLock(f: BlockFrame, blocks: List<DetectedBlock>): DetectedBlock? {
        val l = lock ?: return null
        // An untracked lock is matched without a box, so it can be reacquired anywhere in the
        // frame.
        val hit = match(blocks, l.norm, if (l.tracked) l.box else null)
        if (hit != null) {
            l.box = hit.box
            l.tracked = true
            l.lastSeenNs = f.captureNs
            l.frameId = f.frameId
            return hit
        }
        // Integer division truncates to whole ms; with lostMs 500, a lock last seen at 0 and
        // missed at 700 ms turns untracked but stays.
        val missMs = (f.captureNs - l.lastSeenNs) / 1_000_000
        if (missMs > config.lostMs) l.tracked = false
        // A pinned lock is never dropped here, however long it is missed.
        if (!l.pinned && missMs > config.unpinnedReleaseMs) lock = null
        return null
    }

    private fun selectCandidate(f: BlockFrame, blocks: List<DetectedBlock>, lockHit: DetectedBlock?) {
        val now = f.captureNs
        // A pinned lock suspends candidate selection.
        val pinnedL = lock
        if (pinnedL != null && pinnedL.pinned) { cand = null; return }

        val c = pickUnderReticle(blocks)
        if (c == null) {
            // An existing candidate survives gaps up to graceMs, so a short dropout does not
            // restart its focus timer.
            cand?.let { if ((now - it.lastSeenNs) / 1_000_000 > config.graceMs) cand = null }
            return
        }
        // The block already matched by the lock is not a new candidate.
        if (c === lockHit) { cand = null; return }

        val norm = JapaneseText.normalize(c.text)
        val existing = cand
        val same = existing != null &&
            JapaneseText.similarity(norm, existing.norm) >= config.minTextSim &&
            (c.box.iou(existing.box) >= config.matchIou ||
                c.box.centerDistance(existing.box) <= max(existing.box.width, existing.box.height) * 0.5f)

        // Updating the existing candidate keeps firstNs so focus time builds up; a different text
        // starts a new candidate and requests its translation early, during the hold.
        val k = if (existing != null && same) {
            existing.box = c.box
            existing.text = c.text
            existing.lastSeenNs = now
            existing
        } else {
            Cand(c.text, norm, c.box, now, now).also { cand = it; ensureTranslation(norm) }
        }

        // With focusMs 800, a candidate first seen at capture 1000 ms locks on a frame captured at
        // 1800 ms or later.
        if ((now - k.firstNs) / 1_000_000 >= config.focusMs) {
            tokenSeq++
            lock = Lock(tokenSeq, c.text, k.norm, c.box, now, f.frameId, clock.nowNs(), k.firstNs)
            // Any earlier lock is replaced here; it cannot be pinned, because a pinned lock
            // returns above.
            cand = null
            ensureTranslation(k.norm)
        }
    }

    private fun ensureTranslation(norm: String) {
        if (cache.containsKey(norm)) { cacheHits++; return }
        // add returns false for a text already in flight, so duplicate requests are not sent.
        if (!inFlight.add(norm)) return
        failures.remove(norm)
        translationRequests++
        val gen = translationGen
        translator.translate(norm) { res ->
            // Results of requests made before a reset are ignored.
            if (gen != translationGen) { ignoredStaleTranslations++; return@translate }
            inFlight.remove(norm)
            when (res) {
                is TranslationResult.Ok -> cache[norm] = res.english
                is TranslationResult.Failed -> failures[norm] = res
            }
            // The result stays stored even when its text is no longer the lock or candidate; it
            // only counts as stale.
            val aliveNow = lock?.norm == norm || cand?.norm == norm
            if (!aliveNow) ignoredStaleTranslations++
        }
    }

    /** Clears translations, lock and candidate, and ignores results of requests
     *  still in flight. */
    fun reset() {
        // Bumping the generation first makes every callback still outstanding ignore its result.
        translationGen++
        cache.clear()
        failures.clear()
        inFlight.clear()
        lock = null
        cand = null
        // Also bumps the epoch; the lock is already null, so no pinned lock survives a reset.
        invalidateGeometry()
    }

    /**
     * Pure status read. [nowNs] only decides how stale a box may be and still render;
     * it is not a frame capture time.
     */
    fun hud(nowNs: Long = clock.nowNs()): HudState {
        val l = lock
        var lockView: LockView? = null
        if (l != null) {
            val missMs = (nowNs - l.lastSeenNs) / 1_000_000
            // A pinned lock that is lost or too old still shows its text, with boxVisible false.
            val renderable = l.tracked && missMs <= config.maxRenderAgeMs
            if (renderable || l.pinned) {
                val en = cache[l.norm]
                val f = failures[l.norm]
                // Cached English wins over a recorded failure for the same text.
                val status = when {
                    en != null -> TStatus.READY
                    f?.modelMissing == true -> TStatus.MODEL_MISSING
                    f != null -> TStatus.FAILED
                    else -> TStatus.PENDING
                }
                lockView = LockView(
                    token = l.token, box = l.box, boxVisible = renderable,
                    sourceText = l.text, english = en, status = status,
                    error = f?.message, pinned = l.pinned,
                    frameId = l.frameId, frameNs = l.lastSeenNs,
                )
            }
        }
        val c = cand
        val progress = if (c != null && lockView == null)
            ((lastCaptureNs - c.firstNs) / 1_000_000f / config.focusMs).coerceIn(0f, 1f) else 0f
        // Staleness uses nowNs, so a candidate with no recent frames shows no progress and the
        // idle hint.
        val candidateStale = c != null && (nowNs - c.lastSeenNs) / 1_000_000 > config.maxRenderAgeMs
        return HudState(
            epoch, reticleX, reticleY, reticleR,
            if (candidateStale) 0f else progress, lockView,
            hint = when {
                lockView != null -> ""
                c != null && !candidateStale -> "Hold…"
                else -> "Hold on text"
            },
        )
    }

    /** Records latencies once [hud] has been rendered. States from an old epoch or
     *  for a replaced lock record nothing. */
    fun onRendered(hud: HudState, nowNs: Long = clock.nowNs()) {
        if (hud.epoch != epoch) return
        val view = hud.lock ?: return
        val l = lock ?: return
        if (l.token != view.token) return
        // frame_to_box is recorded once per distinct frame that showed a visible box.
        if (view.boxVisible && view.frameId != lastRenderedFrameId) {
            lastRenderedFrameId = view.frameId
            meter.record("frame_to_box", nowNs - view.frameNs)
        }
        // select_to_english counts from locking; hold_to_english counts from the candidate's first
        // capture, so it includes the focus time.
        if (view.status == TStatus.READY && !l.englishRecorded) {
            l.englishRecorded = true
            meter.record("select_to_english", nowNs - l.lockedNs)
            meter.record("hold_to_english", nowNs - l.acquireNs)
        }
    }
}
