// Stand-in for Expo's modules runtime (expo-modules-core): the promise and app context a host gives.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}

class AppContext(val reactContext: Context?, val currentActivity: Activity? = null)
