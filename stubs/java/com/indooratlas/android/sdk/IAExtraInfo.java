// Stand-in: IndoorAtlas is a cloud positioning service that is not served here. Only the members
// the SDK calls.
package com.indooratlas.android.sdk;

public class IAExtraInfo {
    public String traceId;
}
