/*
 * Declares an empty final class with no fields or methods to call.
 */
package com.obnenor.merge.ads;

public final class AdFormatSwitchMappings {
}
