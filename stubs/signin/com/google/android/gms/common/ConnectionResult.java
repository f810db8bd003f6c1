// Stand-in for Google Play services' ConnectionResult: a failed connection.
package com.google.android.gms.common;

public class ConnectionResult {
}
