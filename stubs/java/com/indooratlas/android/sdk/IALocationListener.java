// Stand-in: IndoorAtlas is a cloud positioning service that is not served here. Only the members
// the SDK calls.
package com.indooratlas.android.sdk;

import android.os.Bundle;

public interface IALocationListener {
    void onLocationChanged(IALocation location);

    void onStatusChanged(String provider, int status, Bundle extras);
}
