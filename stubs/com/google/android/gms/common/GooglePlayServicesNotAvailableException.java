// Stand-in for Google Play services' exception, thrown when the services are missing.
package com.google.android.gms.common;

/**
 * Carries no errorCode, unlike Play services' class.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
