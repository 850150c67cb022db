/*
 * Stand-in for the HERE SDK's RouteOptions (map renderer and routing server, not served here).
 */
package com.here.sdk.routing;

public class RouteOptions {
    public boolean enableRouteHandle = false;
}
