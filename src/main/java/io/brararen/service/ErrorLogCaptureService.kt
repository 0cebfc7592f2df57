package io.brararen.service

import android.app.ActivityManager
import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import io.brararen.data.local.dao.ErrorLogDao
import io.brararen.data.local.entity.ErrorLogEntity
import io.brararen.data.remote.ApiService
import io.brararen.data.remote.model.ErrorLogDto
import io.brararen.domain.model.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import app.network.AuthTokenInterceptor
import app.network.NetworkFactory
import layout.repository.ApiSettingsRepository
import timber.log.Timber
import java.io.PrintWriter
import java.io.StringWriter
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Service for capturing and managing error logs.
 * Stores errors locally and sends them to the CMS server.
 * 
 * Security:
 * - Rate limiting prevents error log flooding
 * - Deduplication prevents storing repeated identical errors
 */
@Singleton
class ErrorLogCaptureService @Inject constructor(
    private val errorLogDao: ErrorLogDao,
    private val authInterceptor: AuthTokenInterceptor,
    private val apiSettingsRepository: ApiSettingsRepository,
    private val appConfig: AppConfig,
    @ApplicationContext private val context: Context
) {
    
    // Rate limiting: track error timestamps per type
    private val errorCounts = mutableMapOf<String, MutableList<Long>>()
    private val maxErrorsPerMinute = 10 // Max 10 errors of same type per minute
    private val maxErrorsPerHour = 100 // Max 100 errors of same type per hour
    private val deduplicationWindowMillis = 60 * 60 * 1000L // 1 hour deduplication window
    
    /**
     * Capture and store an error log locally with security checks.
     * [critical] If true, immediately attempts to send this error to CMS
     */
    suspend fun captureError(
        error: Throwable,
        type: String = "exception",
        label: String = "",
        critical: Boolean = false
    ) {
        // CRITICAL: Check if error log capture is enabled
        if (!appConfig.captureErrorLogs) {
            Timber.d("Error log capture disabled by AppConfig")
            return
        }
        
        // Security: Rate limiting to prevent error log flooding
        if (!checkRateLimit(type)) {
            Timber.w("Error log rate limit exceeded for type: $type")
            return
        }
        
        // Security: Deduplication - check if this error was already captured recently
        val errorMessage = error.message ?: "Unknown error"
        // A duplicate is the same message and type among rows counted since one hour ago. A null
        // message is looked up as "Unknown error", as it is stored.
        if (!checkDeduplication(errorMessage, type)) {
            Timber.d("Error log duplicate detected, skipping: ${error.message}")
            return
        }
        
        // Get current API settings to include screen ID
        val apiSettingsFlow = apiSettingsRepository.apiSettings
        val apiSettings = apiSettingsFlow.first()
        val screenId = apiSettings.screenId
        
        if (screenId.isBlank()) {
            Timber.w("Cannot capture error log: screen ID not configured")
            return
        }
        
        val stackWriter = StringWriter()
        val printWriter = PrintWriter(stackWriter)
        // printStackTrace also writes the cause chain and suppressed exceptions, so one row holds
        // the whole chain.
        error.printStackTrace(printWriter)
        printWriter.flush()
        val stackTrace = stackWriter.toString()
        
        val log = ErrorLogEntity(
            screenId = screenId,
            errorType = type,
            message = errorMessage,
            stackTrace = stackTrace,
            appVersion = "0.6.7",
            osVersion = "Android ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT})",
            deviceInfo = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}",
            errorTimestamp = System.currentTimeMillis(),
            sentToServer = false,
            sendAttempts = 0
        )
        
        try {
            errorLogDao.insert(log)
            Timber.d("Error log captured and stored locally: ${error.message}")
            
            // If this is a critical error, immediately try to send it to the CMS
            if (critical) {
                Timber.d("Sending critical error immediately to CMS: $type")
                // This sends every pending row, not only the one just inserted.
                sendPendingLogs()
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to store error log in database")
        }
    }
    
    /**
     * Check memory usage and log a warning if it's critically low
     * [thresholdMB] Minimum available memory threshold in MB (default: 50MB)
     */
    suspend fun checkMemoryAndLogError(thresholdMB: Int = 50) {
        // CRITICAL: Check if error log capture is enabled
        if (!appConfig.captureErrorLogs) {
            return
        }
        
        try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager?.getMemoryInfo(memoryInfo)
            
            // Integer division rounds down, so 52,428,799 bytes reads as 49 MB.
            val availableMB = memoryInfo.availMem / (1024 * 1024)
            val totalMB = memoryInfo.totalMem / (1024 * 1024)
            val usedMB = totalMB - availableMB
            // For example, 2048 MB total and 512 MB available give 1536 MB used and 75%.
            val usagePercent = ((usedMB.toFloat() / totalMB) * 100).toInt()
            
            Timber.d("Memory check: ${availableMB}MB available / ${totalMB}MB total (${usagePercent}% used)")
            
            if (availableMB < thresholdMB) {
                // Memory is critically low - log an error
                Timber.e(
                    Exception("Critically low memory: ${availableMB}MB available (threshold: ${thresholdMB}MB, ${usagePercent}% used)"),
                    "Low memory warning - app may be killed by OOM killer"
                )
                
                // Only store the log if screen ID is configured
                val apiSettingsFlow = apiSettingsRepository.apiSettings
                val apiSettings = apiSettingsFlow.first()
                if (apiSettings.screenId.isBlank()) {
                    return
                }
                
                // This path skips checkRateLimit and checkDeduplication, so each call below the
                // threshold stores a new row.
                val log = ErrorLogEntity(
                    screenId = apiSettings.screenId,
                    errorType = "low_memory",
                    message = "Critically low memory: ${availableMB}MB available (threshold: ${thresholdMB}MB, ${usagePercent}% used)",
                    stackTrace = "Total: ${totalMB}MB\nAvailable: ${availableMB}MB\nUsed: ${usedMB}MB\nUsage: ${usagePercent}%",
                    appVersion = "0.6.7",
                    osVersion = "Android ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT})",
                    deviceInfo = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}",
                    errorTimestamp = System.currentTimeMillis(),
                    sentToServer = false,
                    sendAttempts = 0
                )
                
                try {
                    errorLogDao.insert(log)
                    Timber.d("Low memory error log captured")
                } catch (e: Exception) {
                    Timber.e(e, "Failed to store low memory error log")
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to check memory usage")
        }
    }
    
    /**
     * Delete logs older than the retention period
     * @param retentionMs Retention period in milliseconds
     */
    suspend fun cleanupOldLogs(retentionMs: Long = 30 * 24 * 60 * 60 * 1000L) {
        // The default retention is 30 days, 2,592,000,000 ms. Unlike the other methods, this runs
        // whether or not captureErrorLogs is set.
        val cutoff = System.currentTimeMillis() - retentionMs
        errorLogDao.deleteOldLogs(cutoff)
        Timber.d("Cleaned up error logs older than ${retentionMs}ms")
    }
    
    /**
     * Sends all pending logs to the server
     */
    suspend fun sendPendingLogs(): Int = withContext(Dispatchers.IO) {
        Timber.d("sendPendingLogs: captureErrorLogs=${appConfig.captureErrorLogs}")
        
        // CRITICAL: Check if error log capture is enabled
        if (!appConfig.captureErrorLogs) {
            Timber.d("sendPendingLogs: Error log capture is disabled in AppConfig")
            return@withContext 0
        }
        
        val pendingLogs = errorLogDao.getPendingLogs()
        Timber.d("sendPendingLogs: Pending logs count = ${pendingLogs.size}")
        
        // Returning here also skips the cleanup of old sent logs at the end.
        if (pendingLogs.isEmpty()) {
            return@withContext 0
        }
        
        // Get base URL
        val apiSettingsFlow = apiSettingsRepository.apiSettings
        val apiSettings = apiSettingsFlow.first()
        // A blank base URL from settings falls back to the built-in default.
        val baseUrl = if (apiSettings.baseUrl.isBlank()) {
            "https://app.example/api/v1/"
        } else {
            apiSettings.baseUrl
        }
        Timber.d("sendPendingLogs: Using baseUrl=$baseUrl")
        
        // Create API service
        val gson = NetworkFactory.createGson()
        val okHttpClient = NetworkFactory.createOkHttpClient(authInterceptor, null, false)
        // A new client and Retrofit instance are built on every call, so changes to baseUrl in
        // settings apply to the next send.
        val retrofit = NetworkFactory.createRetrofit(baseUrl, okHttpClient, gson)
        val apiService = retrofit.create(ApiService::class.java)
        
        Timber.d("Sending ${pendingLogs.size} pending error logs to CMS")
        
        var successCount = 0
        pendingLogs.forEach { log ->
            try {
                // Each log is sent individually so that attempts are tracked per log
                val dto = ErrorLogDto(
                    screenId = log.screenId,
                    errorType = log.errorType,
                    message = log.message,
                    stackTrace = log.stackTrace,
                    appVersion = log.appVersion,
                    osVersion = log.osVersion,
                    deviceInfo = log.deviceInfo,
                    errorTimestamp = log.errorTimestamp
                )
                
                val response = apiService.logError(dto)
                // A non-2xx response leaves the row unsent and only raises its attempt count, so
                // it is retried on the next call.
                if (response.isSuccessful) {
                    errorLogDao.markAsSent(log.id)
                    successCount++
                    Timber.d("Error log sent successfully: ${log.id}")
                } else {
                    // Increment attempts
                    errorLogDao.incrementSendAttempts(log.id)
                    Timber.w("Failed to send error log ${log.id}: ${response.code()}")
                }
            } catch (e: Exception) {
                // Network or parsing failures count as an attempt just like an error response, and
                // the loop moves on to the next log.
                errorLogDao.incrementSendAttempts(log.id)
                Timber.e(e, "Exception sending error log ${log.id}")
            }
        }
        
        // Clean up sent logs older than 7 days
        val cutoff = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000L)
        // The cutoff is 7 days, 604,800,000 ms. It runs even when every send in this call failed.
        errorLogDao.deleteOldSentLogs(cutoff)
        
        Timber.d("Sent $successCount error logs to CMS")
        // Only logs confirmed by a successful response are counted.
        return@withContext successCount
    }
    
    /**
     * Debug panel "Test" button. The exception is thrown and caught on purpose so captureError gets
     * a real exception with a stack trace, tagged "test_error".
     */
    suspend fun captureTestError() {
        try {
            throw RuntimeException("Test error from debug panel")
        } catch (e: Exception) {
            captureError(e, "test_error")
        }
    }

    /**
     * Debug panel "Send" button.
     */
    suspend fun sendLogs() {
        // The value sendPendingLogs returns is logged as the count sent by this manual trigger.
        val sent = sendPendingLogs()
        Timber.d("Manual send: $sent error logs sent")
    }

    /**
     * Security: Check if error log already exists within deduplication window
     * @return true if error is unique, false if duplicate
     */
    private suspend fun checkDeduplication(message: String, type: String): Boolean {
        val deduplicationWindowStart = System.currentTimeMillis() - deduplicationWindowMillis
        val duplicateCount = errorLogDao.countDuplicates(type, message, deduplicationWindowStart)
        return duplicateCount == 0
    }
    
    /**
     * Security: Check rate limit for error log type
     * @return true if rate limit not exceeded, false otherwise
     */
    private fun checkRateLimit(type: String): Boolean {
        val now = System.currentTimeMillis()
        val oneMinuteAgo = now - 60_000
        val oneHourAgo = now - 3_600_000
        
        // Get or create list of timestamps for this error type
        synchronized(errorCounts) {
        val timestamps = errorCounts.getOrPut(type) { mutableListOf() }
        
        // Remove old timestamps outside the hour window
        timestamps.removeIf { it < oneHourAgo }
        
        // Count errors in the last minute
        val recentErrors = timestamps.count { it > oneMinuteAgo }
        
        // Check per-minute limit
        if (recentErrors >= maxErrorsPerMinute) {
            return false
        }
        
        // Check per-hour limit
        if (timestamps.size >= maxErrorsPerHour) {
            return false
        }
        
        // Add current timestamp
        timestamps.add(now)
        return true
        }
    }
}
