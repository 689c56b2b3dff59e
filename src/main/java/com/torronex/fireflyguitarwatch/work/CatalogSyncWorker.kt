package com.torronex.fireflyguitarwatch.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import unnamed.fp1
import unnamed.hq0
import unnamed.il
import unnamed.ky0
import unnamed.ly0
import unnamed.ml
import unnamed.uz

class CatalogSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val repo = ml(applicationContext)
            val result: fp1 = withContext(uz.g) { repo.syncNow() }
            hq0.G(applicationContext, result)
            ly0()
        } catch (e: CancellationException) {
            throw e
        } catch (e: il) {
            ky0()
        } catch (e: Exception) {
            ky0()
        }
    }
}
