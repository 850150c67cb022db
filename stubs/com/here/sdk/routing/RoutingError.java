/*
 * Stand-in for the HERE SDK's RoutingError (map renderer and routing server, not served here).
 */
package com.here.sdk.routing;

public enum RoutingError { INVALID_PARAMETER }
