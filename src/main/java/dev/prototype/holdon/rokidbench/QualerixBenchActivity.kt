/*
 * Bench screen that plugs the Qualerix CXR transport into the shared bench activity.
 */
package dev.prototype.holdon.rokidbench

import dev.prototype.holdon.bench.BenchActivity
import dev.prototype.holdon.bench.GlassesBenchTransport

class QualerixBenchActivity : BenchActivity() {
    override fun createTransport(): GlassesBenchTransport = CxrBenchTransport(this)
}
