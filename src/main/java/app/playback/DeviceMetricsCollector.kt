package app.playback

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import app.util.AppLogger
import io.brararen.domain.model.DeviceMetrics
import java.io.RandomAccessFile
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Device Metrics Collector
 * Collects device health metrics (battery, memory, CPU, network)
 */
@Singleton
class DeviceMetricsCollector @Inject constructor(
    private val context: Context
) {
    /**
     * Collect current device metrics
     */
    fun collectMetrics(): DeviceMetrics {
        return DeviceMetrics(
            batteryLevel = getBatteryLevel(),
            memoryUsage = getRamUsage(),
            cpuUsage = getCpuUsage(),
            networkStrength = getSignalStrength()
        )
    }

    /**
     * Get battery level (0-100%)
     */
    private fun getBatteryLevel(): Int? {
        // Each getter catches its own exceptions and returns null, so one failing metric does not
        // stop the others from being reported.
        return try {
            val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        } catch (e: Exception) {
            AppLogger.w(e, "Failed to get battery level")
            null
        }
    }

    /**
     * Get RAM usage percentage (0-100%)
     */
    private fun getRamUsage(): Int? {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager?.getMemoryInfo(memoryInfo)
            
            // Example: totalMem 4096 MB and availMem 1024 MB give 75. If the ActivityManager is
            // unavailable, both fields stay 0 and 0/0 gives NaN, which toInt() turns into 0, not
            // null.
            val usedMemory = memoryInfo.totalMem - memoryInfo.availMem
            val usagePercent = (usedMemory.toFloat() / memoryInfo.totalMem.toFloat() * 100).toInt()
            usagePercent
        } catch (e: Exception) {
            AppLogger.w(e, "Failed to get memory usage")
            null
        }
    }

    /**
     * Get CPU usage percentage (0-100%)
     * Note: This is computed from the cumulative counters in /proc/stat,
     * not from a delta over time.
     */
    private fun getCpuUsage(): Int? {
        return try {
            // Read CPU stats from /proc/stat
            val reader = RandomAccessFile("/proc/stat", "r")
            // The first line of /proc/stat is the aggregate "cpu" line summed over all cores.
            val load = reader.readLine()
            reader.close()

            // Parse CPU stats line: "cpu  user nice system idle iowait irq softirq steal guest guest_nice"
            val toks = load.split(" +".toRegex()).toList()

            // After splitting, index 0 is "cpu" and index 4 is idle. The total covers user through
            // softirq only. Example: 100 0 50 800 30 10 10 gives total 1000 and busy 200, so 20%.
            val idle = toks[4].toLong()
            val total = toks.slice(1..7).sumOf { it.toLong() }
            ((total - idle).toFloat() / total * 100).toInt().coerceIn(0, 100)
        } catch (e: Exception) {
            AppLogger.w(e, "Failed to get CPU usage")
            null
        }
    }

    /**
     * Get network signal strength
     * Returns null if not available
     */
    private fun getSignalStrength(): Int? {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val networkCapabilities: NetworkCapabilities? = connectivityManager?.getNetworkCapabilities(
                connectivityManager.activeNetwork
            )
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Stays null when there is no active network, because no capabilities are
                // returned.
                networkCapabilities?.signalStrength
            } else {
                // Signal strength is only available from API 29
                null
            }
        } catch (e: Exception) {
            AppLogger.w(e, "Failed to get network strength")
            null
        }
    }
}
