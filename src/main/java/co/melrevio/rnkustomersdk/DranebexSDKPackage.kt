package co.melrevio.rnkustomersdk

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

/**
 The registry of Dranebex's react-native modules.
 */
class DranebexSDKPackage : ReactPackage {
    /**
     * The bridge module list holds only DranebexSDKModule, built for the given context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return mutableListOf(DranebexSDKModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        // This package has no native views, so the view manager list stays empty.
        return mutableListOf()
    }
}
