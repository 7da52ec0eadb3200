// Stand-in for Google Play services' Api (the Play services app is not on this host): names an API that a
// GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
