/*
 * Gives React Native a native module, built on the app's React context, that JavaScript reaches by
 * the name getName returns.
 */
package co.melrevio.rnkustomersdk

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * The native module that JavaScript finds as NativeModules.DranebexSDK.
 */
class DranebexSDKModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "DranebexSDK"
}
