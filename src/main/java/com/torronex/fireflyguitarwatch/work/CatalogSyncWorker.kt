package com.torronex.fireflyguitarwatch.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.fp1
import unnamed.hq0
import unnamed.il
import unnamed.ml

class CatalogSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val repo = ml(applicationContext)
            val result: fp1 = withContext(Dispatchers.IO) { repo.syncNow() }
            hq0.G(applicationContext, result)
            Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: il) {
            Result.retry()
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
