package com.alratix.owner;

/**
 * Holds the values captured for one deferred call to OwnerActivity. run() forwards them unchanged.
 * Field declaration order differs from the numeric order, but the constructor fills f$1..f$10 in
 * parameter order and run() passes them in that same order.
 */
public final class OwnerActivity$$ExternalSyntheticLambda124 implements Runnable {
    public final /* synthetic */ OwnerActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$10;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ boolean f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ String f$8;
    public final /* synthetic */ String f$9;

    public /* synthetic */ OwnerActivity$$ExternalSyntheticLambda124(OwnerActivity ownerActivity, String str, String str2, String str3, boolean z, int i, boolean z2, String str4, String str5, String str6, String str7) {
        this.f$0 = ownerActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = z;
        this.f$5 = i;
        this.f$6 = z2;
        this.f$7 = str4;
        this.f$8 = str5;
        this.f$9 = str6;
        this.f$10 = str7;
    }

    @Override // java.lang.Runnable
    public final void run() {
        OwnerActivity.$r8$lambda$D8SbLZHfgk6FTGEtAW5uPkqsZSY(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10);
    }
}
