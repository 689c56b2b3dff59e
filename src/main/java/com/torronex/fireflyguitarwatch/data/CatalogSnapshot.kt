/*
 * Bundles products with id-keyed badges, while watched ids and cached pages default to empty.
 */
package com.torronex.fireflyguitarwatch.data

import unnamed.CachedPage

data class CatalogSnapshot(
    val products: List<Guitar>,
    val badges: Map<Long, Badge>,
    val watched: List<Long> = emptyList(),
    val pages: Map<Int, CachedPage> = emptyMap(),
)
