package com.alratix.owner;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Runnable that passes its thirteen captured values, in field order, to a static method of
 * NativeBusinessActivity. The boolean array is held by reference, so changes made through it are
 * seen by every holder.
 */
public final class NativeBusinessActivity$$ExternalSyntheticLambda175 implements Runnable {
    public final NativeBusinessActivity f$0;
    public final JSONObject f$1;
    public final JSONObject f$2;
    public final Map f$3;
    public final Set f$4;
    public final boolean f$5;
    public final String f$6;
    public final String f$7;
    public final String f$8;
    public final String f$9;
    public final String f$10;
    public final boolean[] f$11;
    public final int f$12;

    public NativeBusinessActivity$$ExternalSyntheticLambda175(NativeBusinessActivity nativeBusinessActivity, JSONObject firstJson, JSONObject secondJson, Map map, Set set, boolean flag, String first, String second, String third, String fourth, String fifth, boolean[] flags, int value) {
        this.f$0 = nativeBusinessActivity;
        this.f$1 = firstJson;
        this.f$2 = secondJson;
        this.f$3 = map;
        this.f$4 = set;
        this.f$5 = flag;
        this.f$6 = first;
        this.f$7 = second;
        this.f$8 = third;
        this.f$9 = fourth;
        this.f$10 = fifth;
        this.f$11 = flags;
        this.f$12 = value;
    }

    @Override
    public final void run() {
        NativeBusinessActivity.$r8$lambda$tbdDJFYpJ33zJfBvBrF0vBPkIbo(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
    }
}
