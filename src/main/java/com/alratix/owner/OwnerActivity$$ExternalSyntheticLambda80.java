package com.alratix.owner;

/**
 * Holds fourteen captured values. f$9 (the boolean) and f$10..f$13 are declared before f$2, but
 * the constructor fills f$1..f$13 in parameter order and run() passes them in that order, so both
 * must change together.
 */
public final class OwnerActivity$$ExternalSyntheticLambda80 implements Runnable {
    public final /* synthetic */ OwnerActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ boolean f$9;
    public final /* synthetic */ String f$10;
    public final /* synthetic */ String f$11;
    public final /* synthetic */ String f$12;
    public final /* synthetic */ String f$13;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ OwnerReadRequests.Request f$7;
    public final /* synthetic */ String f$8;

    public /* synthetic */ OwnerActivity$$ExternalSyntheticLambda80(OwnerActivity ownerActivity, String str, long j, String str2, String str3, int i, String str4, OwnerReadRequests.Request request, String str5, boolean z, String str6, String str7, String str8, String str9) {
        this.f$0 = ownerActivity;
        this.f$1 = str;
        this.f$2 = j;
        this.f$3 = str2;
        this.f$4 = str3;
        this.f$5 = i;
        this.f$6 = str4;
        this.f$7 = request;
        this.f$8 = str5;
        this.f$9 = z;
        this.f$10 = str6;
        this.f$11 = str7;
        this.f$12 = str8;
        this.f$13 = str9;
    }

    @Override // java.lang.Runnable
    public final void run() {
        OwnerActivity.$r8$lambda$A0bGghySNJnJWX8_FTdmqWkbWq0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13);
    }
}
