/*
 * Tests drive HealthReaderModule under Robolectric the way the app's JavaScript would. `call`
 * builds a fresh module with an AppContext, runs a named function through the module definition,
 * then idles the main looper so the result lands in an Outcome. `healthConnect` grants the step
 * and weight reads, installs the stub service and returns its HealthConnectStub shadow. Tests
 * insert records built by `steps` and `weight` into that shadow. Outcome prints a resolution as
 * its value and a rejection as "code: message", so every check compares text.
 */
package local.macrostride.health

import android.app.Activity
import android.content.Intent
import android.health.connect.HealthConnectManager
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Mass
import android.os.Build
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import stubs.healthconnect.HealthConnectStub

@RunWith(RobolectricTestRunner::class)
class HealthReaderModuleTest {
  private fun check(expected: String, name: String, vararg args: String) = assertEquals(expected, call(name, *args).toString())

  /**
   * Arguments go in the order date, zone, metric, as the three-argument AsyncFunction form unpacks
   * them.
   */
  private fun checkDay(expected: String, metric: String, date: String = "2024-03-10", zone: String = "UTC") =
    check(expected, "dayReadings", date, zone, metric)

  @Test
  fun isAvailableOnlyWithTheService() {
    // With no "healthconnect" binder service registered, isAvailable resolves false.
    ShadowServiceManager.setServiceAvailability("healthconnect", false)
    check("false", "isAvailable")
    ShadowServiceManager.setServiceAvailability("healthconnect", true)
    healthConnect()
    check("true", "isAvailable")
  }

  @Test
  fun stepsSumTheLocalDayAcrossDaylightSaving() {
    // Berlin's 2024-03-31 has 23 hours, from 23:00 to 22:00 UTC.
    val end = "2024-04-02T00:00:00Z"
    // The stub sums steps whose start lies in [start, end). Berlin's day is [03-30T23:00Z,
    // 03-31T22:00Z), so 22:59 is too early, 23:00 counts 2, and 22:00 falls on the excluded end:
    // 2.0.
    healthConnect().insert(steps("2024-03-30T22:59:00Z", end, 1, "a"), steps("2024-03-30T23:00:00Z", end, 2, "a"), steps("2024-03-31T22:00:00Z", end, 4, "a"))
    checkDay("2.0", "steps", "2024-03-31", "Europe/Berlin")
    // No steps start on the UTC day 2024-03-10, so the stub's empty aggregate resolves to null.
    checkDay("null", "steps")
  }

  @Test
  fun stepSnapshotListsEachSourceOnceSorted() {
    val (start, end) = "2024-03-10T08:00:00Z" to "2024-03-10T09:00:00Z"
    // The total is 100 + 20 + 3 = 123, and "c" appears once although two records share it, sorted
    // after "ba".
    healthConnect().insert(steps(start, end, 100, "c"), steps(start, end, 20, "ba"), steps(start, end, 3, "c"))
    checkDay("{total=123.0, sources=[ba, c]}", "stepSnapshot")
  }

  @Test
  fun weightsAreReadInPagesUpTo5000() {
    val healthConnect = healthConnect()
    val first = weight("2024-03-10T00:00:00Z", 80.5, "scale")
    // The 80.5 kg reading at midnight is earliest, so it must come back first among all 5000 rows
    // of the stub's offset-based pages.
    healthConnect.insert(first, *Array(4999) { weight("2024-03-10T10:00:00Z", 81.0, "scale") })
    val rows = call("dayReadings", "2024-03-10", "UTC", "weights").value as List<*>
    assertEquals(5000, rows.size)
    assertEquals("{externalId=${first.metadata.id}, provider=scale, time=2024-03-10T00:00:00Z, kg=80.5}", "${rows[0]}")
    // A 5001st weight on the same day turns the read into a TOO_MANY rejection.
    healthConnect.insert(weight("2024-03-10T11:00:00Z", 81.0, "scale"))
    checkDay("TOO_MANY: Day exceeds the import limit.", "weights")
  }

  @Test
  fun latestWeightIsTheNewestOfTheLastSevenDays() {
    val healthConnect = healthConnect()
    // days[i] is i + 1 days ago, so days[7] is eight days ago, outside the seven-day window, and
    // days[0] is the newest.
    val days = (1..8L).map { Instant.now().minus(it, DAYS) }
    healthConnect.insert(weight("${days[7]}", 90.0, "old"))
    check("null", "latestWeight")
    healthConnect.insert(weight("${days[1]}", 80.0, "a"), weight("${days[0]}", 81.0, "b"))
    check("{kg=81.0, time=${days[0]}, source=b}", "latestWeight")
  }

  @Test
  fun openedPrivacyOnlyFromThePermissionUsageIntent() {
    // The activity is launched by an Intent with the given action and reaches the module through
    // AppContext.currentActivity.
    fun opened(action: String) = call("openedPrivacy", activity = Robolectric.buildActivity(Activity::class.java, Intent(action)).get()).toString()
    assertEquals("true", opened("android.intent.action.VIEW_PERMISSION_USAGE"))
    assertEquals("false", opened(Intent.ACTION_MAIN))
  }

  @Test
  fun mistakesReject() {
    checkDay("INVALID_METRIC: Unknown health data type.", "sleep")
    // The parse exception is caught by ModuleDefinition.call and rejected as ERR_FUNCTION with its
    // message.
    checkDay("ERR_FUNCTION: Text '2024-3-10' could not be parsed at index 5", "steps", "2024-3-10")
  }

  @Test
  fun readsRejectBelowSdk34() {
    healthConnect()
    // Lowering SDK_INT to 33 makes isAvailable false even with the service installed.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
    check("false", "isAvailable")
    checkDay("UNAVAILABLE: Android 14 or newer is required.", "steps")
    check("UNAVAILABLE: Android 14 or newer is required.", "latestWeight")
  }

  @Test
  fun healthConnectErrorsRejectReadFailed() {
    // The stub checks each read's permission and fails with a security error, which the module
    // reports as READ_FAILED.
    HealthConnectStub.install() // without the user's grant of the reads
    checkDay("READ_FAILED: READ_STEPS is not granted", "steps")
    checkDay("READ_FAILED: READ_WEIGHT is not granted", "weights")
    check("READ_FAILED: READ_WEIGHT is not granted", "latestWeight")
  }
}

/** The start: plays the app's JavaScript on the file -Dinput names (see README). */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val healthConnect = healthConnect()
    // Each input line is split on single spaces: "steps start end count package", "weight time kg
    // package", or a function name and its arguments.
    for (words in File(System.getProperty("input")).readLines().map { it.split(" ") }) {
      when (words[0]) {
        "steps" -> healthConnect.insert(steps(words[1], words[2], words[3].toLong(), words[4]))
        "weight" -> healthConnect.insert(weight(words[1], words[2].toDouble(), words[3]))
        else -> println("${words.joinToString(" ")} -> ${call(words[0], *words.drop(1).toTypedArray())}")
      }
    }
  }
}

/** The resolved value, or the rejection's code and message. */
class Outcome : Promise {
  /**
   * Holds the resolved value, or the "code: message" text after a rejection.
   */
  var value: Any? = null

  override fun resolve(value: Any?) { this.value = value }

  override fun reject(code: String, message: String?, cause: Throwable?) { value = "$code: $message" }

  override fun toString() = "$value"
}

/** A device with Health Connect, where the user granted the module's reads. */
fun healthConnect(): HealthConnectStub {
  val app = RuntimeEnvironment.getApplication()
  // The stub's reads check exactly these two permissions before answering.
  shadowOf(app).grantPermissions("android.permission.health.READ_STEPS", "android.permission.health.READ_WEIGHT")
  HealthConnectStub.install()
  // The extracted shadow owns the record list that inserts fill and reads query.
  return Shadow.extract(app.getSystemService(HealthConnectManager::class.java))
}

/** Calls [name] on a new HealthReaderModule as the app's JavaScript does. */
fun call(name: String, vararg args: String, activity: Activity? = null) = Outcome().also {
  val module = HealthReaderModule().apply { appContext = AppContext(RuntimeEnvironment.getApplication(), activity) }
  module.definition().call(name, args.toList(), it)
  // Runs work posted to the main looper, so results delivered there reach the Outcome before it is
  // returned.
  ShadowLooper.idleMainLooper()
}

/**
 * The package name set here is what the stub reports as each record's source.
 */
fun origin(pkg: String) = Metadata.Builder().setDataOrigin(DataOrigin.Builder().setPackageName(pkg).build()).build()

fun steps(start: String, end: String, count: Long, pkg: String) =
  StepsRecord.Builder(origin(pkg), Instant.parse(start), Instant.parse(end), count).build()

/**
 * Mass takes grams, so 80.5 kg becomes 80500 g.
 */
fun weight(time: String, kg: Double, pkg: String) = WeightRecord.Builder(origin(pkg), Instant.parse(time), Mass.fromGrams(kg * 1000)).build()
