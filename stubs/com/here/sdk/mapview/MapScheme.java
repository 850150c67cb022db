/*
 * Stand-in for the HERE SDK's MapScheme (map renderer and routing server, not served here).
 */
package com.here.sdk.mapview;

public enum MapScheme { NORMAL_DAY }
