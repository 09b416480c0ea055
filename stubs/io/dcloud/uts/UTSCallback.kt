// Stand-in for the uni-app runtime's UTSCallback: a JS-side function handed to a module.
package io.dcloud.uts

class UTSCallback(private val body: (args: List<Any?>) -> Unit) {
    /** The native wrapper a module caches on this callback. */
    var fnJS: Any? = null

    fun invoke(vararg args: Any?) = body(args.toList())
}
