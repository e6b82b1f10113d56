/*
 * Stand-in for Crashlytics (com.crashlytics.android), which no package registry here serves.
 * Crash reporting is an outside service: this kit is only passed to Fabric.with and sends nothing.
 */
package com.crashlytics.android;

public final class Crashlytics {
}
