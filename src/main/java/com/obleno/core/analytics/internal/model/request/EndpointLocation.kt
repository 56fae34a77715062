/*
 * Fills in a device location and geocoded address when an instance is created, and carries those
 * six values as JSON-mapped properties. This happens only with an app context from AdRuntime and a
 * granted fine-location permission. From the enabled providers it picks the most accurate last
 * known fix and stores its coordinates through roundToDecimals(1). It then asks Geocoder for one
 * address to get the postal code, city, region and country code.
 */
package com.obleno.core.analytics.internal.model.request

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import com.ad.core.AdRuntime
import com.obleno.obfuscated.ad.roundToDecimals
import com.obleno.obfuscated.utils.PermissionManager
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class EndpointLocation() {
    @Json(name = "Latitude")
    var latitude: Double? = null

    @Json(name = "Longitude")
    var longitude: Double? = null

    @Json(name = "PostalCode")
    var postalCode: String? = null

    @Json(name = "City")
    var city: String? = null

    @Json(name = "Region")
    var region: String? = null

    @Json(name = "Country")
    var country: String? = null

    /**
     * This runs on every construction, including when EndpointLocationJsonAdapter.fromJson creates
     * the object before overwriting the properties present in the JSON.
     */
    init {
        try {
            AdRuntime.instance.appContext?.let { context ->
                if (PermissionManager.instance.checkCompatPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {

                    val locationManager =
                        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                    if (locationManager != null) {
                        var bestLastKnownLocation: Location? = null
                        // getProviders(true) lists only enabled providers; a provider without a
                        // cached fix is skipped.
                        for (provider in locationManager.getProviders(true)) {
                            val lastKnownLocation =
                                locationManager.getLastKnownLocation(provider) ?: continue
                            // A smaller accuracy value means a tighter fix, so a 5 m fix beats a
                            // 30 m fix.
                            if (bestLastKnownLocation == null || lastKnownLocation.accuracy < bestLastKnownLocation.accuracy) {
                                bestLastKnownLocation = lastKnownLocation
                            }
                        }
                        if (bestLastKnownLocation != null) {

                            // If the Geocoder call below throws, the exception is caught at the
                            // end of init, so these two coordinates stay set while the address
                            // fields stay null.
                            this.latitude = bestLastKnownLocation.latitude.roundToDecimals(1)
                            this.longitude = bestLastKnownLocation.longitude.roundToDecimals(1)

                            // The lookup uses the unrounded coordinates and runs synchronously
                            // inside the constructor; a null or empty result leaves all four
                            // address fields null.
                            val addresses: List<Address>? = Geocoder(context).getFromLocation(
                                bestLastKnownLocation.latitude,
                                bestLastKnownLocation.longitude, 1
                            )

                            this.postalCode = addresses?.firstOrNull()?.postalCode
                            this.city = addresses?.firstOrNull()?.locality

                            this.region = addresses?.firstOrNull()?.adminArea
                            this.country = addresses?.firstOrNull()?.countryCode

                        }
                    }
                }

            }

        } catch (e: Exception) {
            // The location is optional; failures leave the fields unset.
        }

    }
}
