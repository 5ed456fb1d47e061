/*
 * Checks that WebViewOptions compares by value: equal header maps of different map classes give
 * equal objects and equal hashes, while a changed field, null, or another type compares unequal.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class WebViewOptionsTest {
    @Test
    fun igualdadPorValorYHashCoherente() {
        val a = WebViewOptions(true, false, mapOf("Referer" to "https://ejemplo.org"))
        val b = WebViewOptions(true, false, HashMap(mapOf("Referer" to "https://ejemplo.org")))
        assertEquals(a, b)
        assertEquals(a.hashCode(), b.hashCode())
        assertNotEquals(a, a.copy(enableDomStorage = true))
        assertNotEquals(a, a.copy(headers = emptyMap()))
        assertNotEquals(a, null)
        assertNotEquals(a as Any, "WebViewOptions")
    }
}
