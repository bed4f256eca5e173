// Stand-in for Google Play services' exception, thrown when the services need a repair.
package com.google.android.gms.common;

/**
 * Lacks getConnectionStatusCode, unlike Play services' class.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
