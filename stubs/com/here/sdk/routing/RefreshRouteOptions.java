/*
 * Stand-in for the HERE SDK's RefreshRouteOptions (map renderer and routing server, not served here).
 */
package com.here.sdk.routing;

public class RefreshRouteOptions {
    final TaxiOptions taxiOptions;

    public RefreshRouteOptions(TaxiOptions taxiOptions) {
        this.taxiOptions = taxiOptions;
    }
}
