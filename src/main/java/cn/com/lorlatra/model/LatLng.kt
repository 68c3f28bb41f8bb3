/*
 * Immutable latitude and longitude pair compared by value.
 */
package cn.com.lorlatra.model

data class LatLng(val latitude: Double, val longitude: Double)
