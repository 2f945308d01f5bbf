/*
 * Declares an empty final class with no fields, methods or subclasses.
 */
package com.obnenor.merge.campaigns;

public final class CampaignSwitchMappings {
}
