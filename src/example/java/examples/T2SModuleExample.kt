/*
 * Builds the package's native modules on a ReactApplicationContext around the Robolectric
 * application, picks the one named T2SNativeModule, and prints what getBuildInformation passes to
 * its callback.
 */
package examples

import com.facebook.react.bridge.ReactApplicationContext
import com.t2s.nativesupport.T2SPackage
import com.t2s.nativesupport.module.T2SNativeModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Does the React Native host's part: creates the package's modules, finds T2SNativeModule and calls it. */
@RunWith(RobolectricTestRunner::class)
class T2SModuleExample {
    @Test
    fun run() {
        val modules = T2SPackage().createNativeModules(ReactApplicationContext(RuntimeEnvironment.getApplication()))
        // first throws NoSuchElementException if no module has that name, and the cast fails if
        // that module has another type.
        val module = modules.first { it.name == "T2SNativeModule" } as T2SNativeModule
        println("modules: ${modules.map { it.name }}")
        module.getBuildInformation { args -> println("callback received: ${args.toList()}") }
    }
}
