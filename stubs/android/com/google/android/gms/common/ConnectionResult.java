/* Stand-in for Google Play services' connection result (see common.api.GoogleApiClient). */
package com.google.android.gms.common;

/**
 * Empty here, while Play services' ConnectionResult carries an error code and a resolution.
 */
public class ConnectionResult {
}
