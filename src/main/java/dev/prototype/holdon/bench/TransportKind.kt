/*
 * Distinguishes transport implementations; MockBenchTransport reports MOCK.
 */
package dev.prototype.holdon.bench

enum class TransportKind { MOCK, QUALERIX }
