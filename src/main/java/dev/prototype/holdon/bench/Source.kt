package dev.prototype.holdon.bench

/** Source is a keyed axis of the stats model. */
enum class Source { REPLAY, PIXEL, MOCK, QUALERIX }
