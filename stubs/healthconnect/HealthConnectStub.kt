// Stand-in for the device's Health Connect service, which Robolectric lacks: `install` publishes it, and
// this shadow of the framework's HealthConnectManager answers reads from the records inserted into it,
// failing a read whose permission is not granted.
package stubs.healthconnect

import android.content.pm.PackageManager
import android.health.connect.*
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.*
import android.os.OutcomeReceiver
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager

@Implements(HealthConnectManager::class)
class HealthConnectStub {
  private val records = mutableListOf<Record>()

  /** Stores the records, each under a new id, as the service does. */
  fun insert(vararg inserted: Record) {
    inserted.forEach { it.metadata.id = UUID.randomUUID().toString() }
    records += inserted
  }

  /** Sums the steps of the records that start in the window. */
  @Implementation
  fun <T> aggregate(request: AggregateRecordsRequest<T>, executor: Executor, callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>) =
    answer(executor, callback, "READ_STEPS") {
      val steps = records.filterIsInstance<StepsRecord>().filter { it.startTime in request.timeRangeFilter }
      val origins = steps.map { it.metadata.dataOrigin.packageName }
      AggregateRecordsResponse(
        if (steps.isEmpty()) mapOf()
        else mapOf(StepsRecord.STEPS_COUNT_TOTAL.aggregationTypeIdentifier to AggregateResult(steps.sumOf { it.count }).setDataOrigins(origins))
      )
    }

  /** The page token is an offset, -1 after the last page. */
  @Implementation
  fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor, callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) =
    answer(executor, callback, "READ_WEIGHT") {
      request as ReadRecordsRequestUsingFilters<T>
      val weights = records.filterIsInstance<WeightRecord>().filter { it.time in request.timeRangeFilter }.sortedBy { it.time }
        .let { if (request.isAscending) it else it.reversed() }
      val from = maxOf(request.pageToken, 0).toInt()
      val next = from + request.pageSize
      ReadRecordsResponse(weights.subList(from, minOf(next, weights.size)) as List<T>, if (next < weights.size) next.toLong() else -1)
    }

  private operator fun TimeRangeFilter.contains(time: Instant) =
    (this as TimeInstantRangeFilter).let { time >= it.startTime && time < it.endTime }

  private fun <R> answer(executor: Executor, callback: OutcomeReceiver<R, HealthConnectException>, permission: String, result: () -> R) =
    executor.execute {
      val granted = RuntimeEnvironment.getApplication().checkSelfPermission("android.permission.health.$permission")
      if (granted == PackageManager.PERMISSION_GRANTED) callback.onResult(result())
      else callback.onError(HealthConnectException(HealthConnectException.ERROR_SECURITY, "$permission is not granted"))
    }

  companion object {
    fun install() = ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, IHealthConnectService.Default())
  }
}
