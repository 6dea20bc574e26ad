package com.evnotro.sebnemferahsongs;

// Click state the dashboard resets after each navigation.
public final class ClickGuard {

    public static boolean active;
    public static int counter;

    private ClickGuard() {
    }
}
