// Stand-in for Google Play services' GoogleApiClient (a sign-in/services client, not rebuilt here):
// the app only declares a field of this type.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
