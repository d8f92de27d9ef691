/*
 * Enumerates the conditions a Trial is tagged with, UNSET included.
 */
package dev.prototype.holdon.bench

enum class Condition {
    UNSET,
    STATIC_D35, STATIC_D50, STATIC_D80,
    HEAD_YAW, HEAD_TRANSLATE, PAGE_MOVE, RELOCK,
}
