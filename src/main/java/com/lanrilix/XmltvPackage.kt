/*
 * Gives React exactly one native module, the XMLTV guide reader, and no view managers.
 */
package com.lanrilix

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers the XMLTV guide reader with React. */
class XmltvPackage : ReactPackage {
    /**
     * Each call builds a fresh module, so its open readers and staged-file set belong to that
     * context alone.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(XmltvModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
