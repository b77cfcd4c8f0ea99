/*
 * Builds exceptions and enum arrays for callers that choose them by a code. enumValues knows only
 * kind 5, the OutputPrefix constants, and any other kind throws IllegalArgumentException.
 */
package unnamed

object CompatUtils {
    /** The values of one of the project's enums, by kind. */
    @JvmStatic fun enumValues(kind: Int): Array<out Enum<*>> = when (kind) {
        5 -> OutputPrefix.values()
        else -> throw IllegalArgumentException("No enum of kind $kind")
    }

    /** What a caller throws for an element that it cannot handle. */
    @JvmStatic fun unexpectedElement(iterator: Iterator<*>) = UnsupportedOperationException("Unexpected element: ${iterator.next()}")
}

object Failures {
    @JvmStatic fun fail(): Nothing = throw UnsupportedOperationException()

    @JvmStatic fun nullPointer(message: String): Nothing = throw NullPointerException(message)

    @JvmStatic fun illegalState(message: String): Nothing = throw IllegalStateException(message)
}
