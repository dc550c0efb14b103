/*
 * Robolectric's setup takes MainActivity from create to resume; the host is given a callback that
 * runs every pending main-looper task, and the application must implement ModulesProvider for the
 * cast.
 */
package app.main

import android.os.Looper
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.ModulesProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the app (MainApplication, then MainActivity) and gives the host its modules. */
fun startHost(): ModuleHost {
  val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  val host = ModuleHost(activity.application, activity) { shadowOf(Looper.getMainLooper()).idle() }
  host.register((activity.application as ModulesProvider).getModulesList())
  return host
}
