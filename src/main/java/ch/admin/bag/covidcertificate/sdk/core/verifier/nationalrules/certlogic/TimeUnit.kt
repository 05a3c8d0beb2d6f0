/*
 * Reports whether enum T has a constant whose name equals the given string.
 */
package ch.admin.bag.covidcertificate.sdk.core.verifier.nationalrules.certlogic

inline fun <reified T : Enum<T>> enumContains(name: String): Boolean {
    return enumValues<T>().any { it.name == name }
}
