package com.alratix.owner;

/**
 * Declares no fields or methods and carries no behaviour.
 */
public final class NativeBusinessActivity$FormEditor$$ExternalSyntheticBackportWithForwarding0 {}
