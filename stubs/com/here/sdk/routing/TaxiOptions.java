/*
 * Stand-in for the HERE SDK's TaxiOptions (map renderer and routing server, not served here).
 */
package com.here.sdk.routing;

public class TaxiOptions {
    public RouteOptions routeOptions = new RouteOptions();
}
