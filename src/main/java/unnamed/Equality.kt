/*
 * areEqual uses Kotlin's ==, which checks for null first and otherwise calls a.equals(b).
 */
package unnamed

/**
 * Null-safe equality and hashing for the fields of value classes such as [WebViewOptions].
 */
object Equality {
    fun areEqual(a: Any?, b: Any?): Boolean = a == b

    // null hashes to 0, as in java.util.Objects.hashCode.
    fun hashOf(a: Any?): Int = a?.hashCode() ?: 0
}
