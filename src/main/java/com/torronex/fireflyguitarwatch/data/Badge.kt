package com.torronex.fireflyguitarwatch.data

/** A product's mark, saved by name; NEW marks a guitar first seen by the last sync. */
enum class Badge { NEW }
