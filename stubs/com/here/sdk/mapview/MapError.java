/*
 * Stand-in for the HERE SDK's MapError (map renderer and routing server, not served here).
 */
package com.here.sdk.mapview;

public enum MapError { SCENE_LOADING_FAILED }
