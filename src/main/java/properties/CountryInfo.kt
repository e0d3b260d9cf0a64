/*
 * Wraps one country string in a value-compared data class.
 */
package properties

/**
 * Equality, hashing and copy depend on country alone.
 */
data class CountryInfo(val country: String)
