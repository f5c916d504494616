// Stand-in for Google Play services' Scope (a sign-in service that no registry serves): the
// OAuth scope a client asks for.
package com.google.android.gms.common.api;

public final class Scope {
    /**
     * The URI is dropped, unlike Play services' Scope, which keeps it.
     */
    public Scope(String scopeUri) {
    }
}
