package dev.prototype.holdon.core

enum class ReplayActionType { PIN, UNPIN }
