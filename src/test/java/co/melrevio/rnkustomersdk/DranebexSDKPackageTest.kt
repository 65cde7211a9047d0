/*
 * Builds the package on a bridge React context under Robolectric and checks that it offers exactly
 * one native module, DranebexSDKModule named DranebexSDK, and no view managers.
 */
package co.melrevio.rnkustomersdk

import com.facebook.react.bridge.BridgeReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DranebexSDKPackageTest {
    @Test
    fun packageGivesTheOneSdkModuleAndNoViews() {
        val reactContext = BridgeReactContext(RuntimeEnvironment.getApplication())
        val modules = DranebexSDKPackage().createNativeModules(reactContext)

        // Comparing the list of classes rather than a count also fails if the module's type
        // changes or another module is added.
        assertEquals(listOf(DranebexSDKModule::class.java), modules.map { it.javaClass })
        assertEquals("DranebexSDK", modules[0].name)
        assertTrue(DranebexSDKPackage().createViewManagers(reactContext).isEmpty())
    }
}
