// Stand-in for Flutter's method channel, which is not served: it keeps the method calls that the
// Dart side would receive, as (method, arguments).
package io.flutter.plugin.common

class MethodChannel(val name: String) {
    val calls = ArrayList<Pair<String, Any?>>()

    /**
     * Only records the call, unlike Flutter, which sends it to Dart.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        calls.add(method to arguments)
    }
}
