// Stand-in: IndoorAtlas is a cloud positioning service that is not served here. Only the members
// the SDK calls.
package com.indooratlas.android.sdk;

public final class IALocationRequest {
    private int priority;

    public static IALocationRequest create() {
        return new IALocationRequest();
    }

    public IALocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }
}
