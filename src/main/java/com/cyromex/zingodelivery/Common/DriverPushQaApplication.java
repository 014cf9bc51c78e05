/*
 * Subclass of DriverApplication that adds no members or overrides.
 */
package com.cyromex.zingodelivery.Common;

public final class DriverPushQaApplication extends DriverApplication {}
