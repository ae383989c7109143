// Stand-in for the flutter_callkit_incoming Flutter plugin (outside code).
package com.hiennv.flutter_callkit_incoming

import android.os.Bundle

object FlutterCallkitIncomingPlugin {
    @JvmField val eventSink = ArrayList<Any>()

    @JvmStatic fun a(bundle: Bundle) {
        eventSink.add(bundle)
    }

    @JvmStatic fun b(event: Any) {
        eventSink.add(event)
    }
}
