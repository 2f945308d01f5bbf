/*
 * Declares an empty final class with no members beyond the implicit public constructor.
 */
package com.obnenor.merge.campaigns;

public final class BillingStateSwitchMappings {
}
