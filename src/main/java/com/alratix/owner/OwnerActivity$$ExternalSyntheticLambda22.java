package com.alratix.owner;

import org.json.JSONObject;

/**
 * Holds an OwnerActivity, an int, two strings, a JSONObject and a request, and passes them
 * unchanged in f$1..f$5 order to a static OwnerActivity method.
 */
public final class OwnerActivity$$ExternalSyntheticLambda22 implements Runnable {
    public final /* synthetic */ OwnerActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ JSONObject f$4;
    public final /* synthetic */ OwnerReadRequests.Request f$5;

    public /* synthetic */ OwnerActivity$$ExternalSyntheticLambda22(OwnerActivity ownerActivity, int i, String str, String str2, JSONObject jSONObject, OwnerReadRequests.Request request) {
        this.f$0 = ownerActivity;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = jSONObject;
        this.f$5 = request;
    }

    @Override // java.lang.Runnable
    public final void run() {
        OwnerActivity.$r8$lambda$I05BNtTYo76DQ_yLXsZjAvcz3Wc(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
