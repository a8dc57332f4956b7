/*
 * Exposes Health Connect reads to JavaScript as an Expo module named HealthReader: an availability
 * check, one local day's step total (alone or with its source packages), that day's weight
 * records, and the newest weight from the past seven days. Each async read first checks for
 * Android 14 or newer. It then builds a Health Connect request and settles the JavaScript promise
 * inside an OutcomeReceiver callback run on the main executor. Day weights are fetched page by
 * page: readPage calls itself with the next token and appends to one list shared across all pages
 * until the last page or the row cap.
 */
package local.macrostride.health

import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.WeightRecord
import android.os.Build
import android.os.OutcomeReceiver
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Each function below checks the SDK level on its own, because isAvailable is not required to run
 * first.
 */
class HealthReaderModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("HealthReader")

    // True only when the device runs Android 14 or newer and a HealthConnectManager service can be
    // obtained; it is false when there is no React context.
    Function("isAvailable") {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
        appContext.reactContext?.getSystemService(HealthConnectManager::class.java) != null
    }

    AsyncFunction("dayReadings") { date: String, zone: String, metric: String, promise: Promise ->
      val context = appContext.reactContext ?: throw IllegalStateException("No active application")
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        promise.reject("UNAVAILABLE", "Android 14 or newer is required.", null)
        return@AsyncFunction
      }
      val manager = context.getSystemService(HealthConnectManager::class.java)
      // The date must be an ISO yyyy-MM-dd string, and zone must be a ZoneId such as a region id.
      val localDate = LocalDate.parse(date)
      val zoneId = ZoneId.of(zone)
      // The window runs from local midnight to the next local midnight, so it is not always 24
      // hours; a day with a daylight-saving jump forward covers only 23 hours.
      val filter = TimeInstantRangeFilter.Builder()
        .setStartTime(localDate.atStartOfDay(zoneId).toInstant())
        .setEndTime(localDate.plusDays(1).atStartOfDay(zoneId).toInstant())
        .build()
      // The steps and stepSnapshot metrics share one aggregate request and differ only in how the
      // result is shaped.
      when (metric) {
        "steps", "stepSnapshot" -> {
          val request = AggregateRecordsRequest.Builder<Long>(filter)
            .addAggregationType(StepsRecord.STEPS_COUNT_TOTAL)
            .build()
          manager.aggregate(request, context.mainExecutor, object : OutcomeReceiver<AggregateRecordsResponse<Long>, HealthConnectException> {
            override fun onResult(result: AggregateRecordsResponse<Long>) {
              // This is null when the day has no step data, so JavaScript receives null rather
              // than zero.
              val total = result[StepsRecord.STEPS_COUNT_TOTAL]?.toDouble()
              if (metric == "steps") {
                promise.resolve(total)
                return
              }
              // Each app that contributed steps is listed once, in alphabetical order, so repeated
              // reads give a stable list.
              val sources = result.getDataOrigins(StepsRecord.STEPS_COUNT_TOTAL)
                .map { it.packageName }
                .distinct()
                .sorted()
              promise.resolve(mapOf("total" to total, "sources" to sources))
            }
            override fun onError(error: HealthConnectException) = promise.reject("READ_FAILED", error.message, error)
          })
        }
        "weights" -> readPage(filter, manager, context, mutableListOf(), promise, null)
        else -> promise.reject("INVALID_METRIC", "Unknown health data type.", null)
      }
    }

    // This reads only the newest weight by sorting in descending order with a page size of one; it
    // resolves null if no weight was recorded in the last seven days.
    AsyncFunction("latestWeight") { promise: Promise ->
      val context = appContext.reactContext ?: throw IllegalStateException("No active application")
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        promise.reject("UNAVAILABLE", "Android 14 or newer is required.", null)
        return@AsyncFunction
      }
      val manager = context.getSystemService(HealthConnectManager::class.java)
      val end = Instant.now()
      val request = ReadRecordsRequestUsingFilters.Builder(WeightRecord::class.java)
        .setTimeRangeFilter(TimeInstantRangeFilter.Builder().setStartTime(end.minus(7, ChronoUnit.DAYS)).setEndTime(end).build())
        .setAscending(false)
        .setPageSize(1)
        .build()
      manager.readRecords(request, context.mainExecutor, object : OutcomeReceiver<ReadRecordsResponse<WeightRecord>, HealthConnectException> {
        override fun onResult(result: ReadRecordsResponse<WeightRecord>) {
          // Weight is converted from grams to kilograms with floating-point division, so 72500 g
          // becomes 72.5.
          promise.resolve(result.records.firstOrNull()?.let {
            mapOf(
              "kg" to it.weight.inGrams / 1000,
              "time" to it.time.toString(),
              "source" to it.metadata.dataOrigin.packageName
            )
          })
        }
        override fun onError(error: HealthConnectException) = promise.reject("READ_FAILED", error.message, error)
      })
    }

    // This is true only when the current activity was started with the permission-usage intent
    // action, that is, when the system opened the app to show its privacy information.
    Function("openedPrivacy") {
      appContext.currentActivity?.intent?.action == "android.intent.action.VIEW_PERMISSION_USAGE"
    }
  }

  /**
   * Every call adds one page to rows and then either settles the promise or calls itself with the
   * next page token; the promise is settled exactly once.
   */
  private fun readPage(
    window: TimeInstantRangeFilter,
    manager: HealthConnectManager,
    context: android.content.Context,
    rows: MutableList<Map<String, Any?>>,
    promise: Promise,
    pageToken: Long?
  ) {
    val request = ReadRecordsRequestUsingFilters.Builder(WeightRecord::class.java)
      .setTimeRangeFilter(window)
      .setPageSize(500)
      .apply { pageToken?.let { setPageToken(it) } }
      .build()
    manager.readRecords(request, context.mainExecutor, object : OutcomeReceiver<ReadRecordsResponse<WeightRecord>, HealthConnectException> {
      override fun onResult(result: ReadRecordsResponse<WeightRecord>) {
        rows += result.records.map {
          mapOf(
            "externalId" to it.metadata.id,
            "provider" to it.metadata.dataOrigin.packageName,
            "time" to it.time.toString(),
            "kg" to it.weight.inGrams / 1000
          )
        }
        // A next page token of -1 means there are no further pages.
        if (rows.size > 5000 || (rows.size == 5000 && result.nextPageToken != -1L)) {
          // The cap is checked after a page is appended, so a final page can push rows past 5000.
          // For example, 4800 rows plus a 500-row page gives 5300 and is rejected, while exactly
          // 5000 rows on the last page still resolves.
          promise.reject("TOO_MANY", "Day exceeds the import limit.", null)
          return
        }
        if (result.nextPageToken == -1L) promise.resolve(rows)
        else readPage(window, manager, context, rows, promise, result.nextPageToken)
      }
      override fun onError(error: HealthConnectException) = promise.reject("READ_FAILED", error.message, error)
    })
  }
}
