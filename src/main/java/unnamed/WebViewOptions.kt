/*
 * Stores web view flags and request headers as a value whose equality and hashing are
 * hand-written, both built from the same three fields through Equality.
 */
package unnamed

/**
 * Web view settings and the headers sent with requests.
 */
data class WebViewOptions(
    val enableJavaScript: Boolean,
    val enableDomStorage: Boolean,
    val headers: Map<String, String>
) {
    override fun equals(other: Any?): Boolean {
        // Only instances of exactly this class compare equal
        if (other == null || other.javaClass != WebViewOptions::class.java) return false
        // Reached only after the exact-class check, so null and subclasses are already rejected.
        if (this === other) return true
        other as WebViewOptions
        return Equality.areEqual(enableJavaScript, other.enableJavaScript) &&
            Equality.areEqual(enableDomStorage, other.enableDomStorage) &&
            Equality.areEqual(headers, other.headers)
    }

    override fun hashCode(): Int {
        // The class hash seeds the chain, and each field is added then multiplied by 31, except
        // the last, which is only added.
        var result = WebViewOptions::class.java.hashCode() * 31
        result = (Equality.hashOf(enableJavaScript) + result) * 31
        result = (Equality.hashOf(enableDomStorage) + result) * 31
        return Equality.hashOf(headers) + result
    }
}
