package com.alratix.owner;

import org.json.JSONObject;

/**
 * Holds fifteen captured values and forwards them unchanged. f$10..f$14 are declared before f$1,
 * but the constructor fills f$1..f$14 in parameter order and run() passes them in that same order.
 * Any change to the target's parameters must keep the two orders aligned.
 */
public final class OwnerActivity$$ExternalSyntheticLambda51 implements Runnable {
    public final /* synthetic */ OwnerActivity f$0;
    public final /* synthetic */ String f$10;
    public final /* synthetic */ JSONObject f$11;
    public final /* synthetic */ String f$12;
    public final /* synthetic */ boolean f$13;
    public final /* synthetic */ String f$14;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ OwnerReadRequests.Request f$6;
    public final /* synthetic */ long f$7;
    public final /* synthetic */ String f$8;
    public final /* synthetic */ String f$9;

    public /* synthetic */ OwnerActivity$$ExternalSyntheticLambda51(OwnerActivity ownerActivity, int i, String str, String str2, String str3, String str4, OwnerReadRequests.Request request, long j, String str5, String str6, String str7, JSONObject jSONObject, String str8, boolean z, String str9) {
        this.f$0 = ownerActivity;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = str3;
        this.f$5 = str4;
        this.f$6 = request;
        this.f$7 = j;
        this.f$8 = str5;
        this.f$9 = str6;
        this.f$10 = str7;
        this.f$11 = jSONObject;
        this.f$12 = str8;
        this.f$13 = z;
        this.f$14 = str9;
    }

    @Override // java.lang.Runnable
    public final void run() {
        OwnerActivity.$r8$lambda$hRfv82WLT6hh0yA8qaNul_Lq0uI(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14);
    }
}
