// Stand-in for Google Play services' App Indexing API, which no registry here serves: only the member
// MainActivity names, a token handed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.appindexing;

public final class AppIndex {
    public static final Object API = new Object();
}
