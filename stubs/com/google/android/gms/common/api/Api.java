// Stand-in for Google Play services' Api (a sign-in service that no registry serves): a token
// that names a service for GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

/**
 * Not generic here, unlike Play services' Api<O>.
 */
public final class Api {
}
