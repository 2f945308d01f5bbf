/*
 * Declares an empty final class with no state or behavior, closed to subclassing.
 */
package com.obnenor.merge.ads;

public final class AdErrorSwitchMappings {
}
