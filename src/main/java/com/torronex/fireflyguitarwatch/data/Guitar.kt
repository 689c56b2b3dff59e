/*
 * Immutable product record in which listed defaults to true, productType to empty, and the two
 * nullable timestamps to null.
 */
package com.torronex.fireflyguitarwatch.data

data class Guitar(
    val id: Long,
    val title: String,
    val handle: String,
    val price: String,
    val description: String,
    val images: List<String>,
    val inStock: Boolean,
    val listed: Boolean = true,
    val productType: String = "",
    val publishedAt: Long? = null,
    val lastAvailableAt: Long? = null,
)
