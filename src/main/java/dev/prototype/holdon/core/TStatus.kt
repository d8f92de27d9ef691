/*
 * Lists the states a translation can be in, including a missing model.
 */
package dev.prototype.holdon.core

enum class TStatus { PENDING, READY, FAILED, MODEL_MISSING }
