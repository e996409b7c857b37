package com.alratix.owner;

import org.json.JSONObject;

/**
 * Holds an OwnerActivity with seven values, including two JSONObjects and a request, and passes
 * them in f$1..f$7 order to a static OwnerActivity method.
 */
public final class OwnerActivity$$ExternalSyntheticLambda63 implements Runnable {
    public final /* synthetic */ OwnerActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ JSONObject f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ JSONObject f$6;
    public final /* synthetic */ OwnerReadRequests.Request f$7;

    public /* synthetic */ OwnerActivity$$ExternalSyntheticLambda63(OwnerActivity ownerActivity, int i, String str, String str2, JSONObject jSONObject, boolean z, JSONObject jSONObject2, OwnerReadRequests.Request request) {
        this.f$0 = ownerActivity;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = jSONObject;
        this.f$5 = z;
        this.f$6 = jSONObject2;
        this.f$7 = request;
    }

    @Override // java.lang.Runnable
    public final void run() {
        OwnerActivity.$r8$lambda$Ep_2l6uzsdDm_3CO_XKwROaC_Dg(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
