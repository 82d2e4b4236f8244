// Stand-in for Google Play services' GoogleApiClient, which no registry here serves: only the members
// MainActivity calls. The client it builds connects to nothing.
package com.google.android.gms.common.api;

import android.content.Context;

public abstract class GoogleApiClient {
    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient() {
            };
        }
    }
}
