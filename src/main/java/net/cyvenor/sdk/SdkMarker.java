package net.cyvenor.sdk;

/**
 * Marker interface.
 */
interface SdkMarker {
}
