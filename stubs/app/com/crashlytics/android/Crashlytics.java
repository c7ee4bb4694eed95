// Stand-in for Crashlytics, a crash-report service that no registry serves: a kit that reports nothing.
package com.crashlytics.android;

/**
 * Has no members and extends nothing here, whereas the real Crashlytics class is a Fabric Kit.
 */
public class Crashlytics {
}
