package unnamed

import com.torronex.fireflyguitarwatch.data.Guitar

/** One page of the shop's feed as last fetched, with the ETag that the server sent for it. */
data class CachedPage(@JvmField val etag: String, @JvmField val products: List<Guitar>)
