// Stand-in for Google Play services base (com.google.android.gms:play-services-base, GoogleApiAvailability),
// which Maven Central does not serve. It holds only the members this SDK calls. isGooglePlayServicesAvailable
// answers ConnectionResult.SUCCESS (0) unless setStandInResult (stand-in only, for tests and the example)
// set another ConnectionResult code, e.g. 1 = SERVICE_MISSING or 9 = SERVICE_INVALID.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static volatile int result = 0;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores context; the real call checks the installed package.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return result;
    }

    /** Stand-in only: the code isGooglePlayServicesAvailable answers from now on. */
    public static void setStandInResult(int connectionResult) {
        result = connectionResult;
    }
}
