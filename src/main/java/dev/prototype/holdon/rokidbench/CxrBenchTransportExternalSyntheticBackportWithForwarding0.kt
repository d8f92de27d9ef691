package dev.prototype.holdon.rokidbench
