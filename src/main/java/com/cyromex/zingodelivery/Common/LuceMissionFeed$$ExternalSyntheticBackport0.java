/*
 * Declares an empty final class with no fields or methods.
 */
package com.cyromex.zingodelivery.Common;

public final class LuceMissionFeed$$ExternalSyntheticBackport0 {
}
