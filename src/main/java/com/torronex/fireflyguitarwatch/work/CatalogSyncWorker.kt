/*
 * Background job that runs one catalog sync on the IO dispatcher, hands its result to the
 * new-guitar notifier and then reports success. Cancellation is rethrown, and any other failure
 * makes WorkManager retry.
 */
package com.torronex.fireflyguitarwatch.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.CatalogRepository
import unnamed.NewGuitarNotifier
import unnamed.SyncException
import unnamed.SyncResult

class CatalogSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val repo = CatalogRepository(applicationContext)
            val result: SyncResult = withContext(Dispatchers.IO) { repo.syncNow() }
            NewGuitarNotifier.notifyNewGuitars(applicationContext, result)
            Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: SyncException) {
            Result.retry()
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
