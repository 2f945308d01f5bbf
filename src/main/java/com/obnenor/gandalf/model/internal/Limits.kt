/*
 * Checks a user's purchases, referrer and event data against a campaign's rules; each check is a
 * pure function of its arguments.
 */
package com.obnenor.gandalf.model.internal

/**
 * Products the user must or must not have bought; an empty set sets no rule.
 */
class PurchaseLimits(
    val excludeIfAllPurchased: Set<String>,
    val excludeIfAnyPurchased: Set<String>,
    val includeIfAllPurchased: Set<String>,
    val includeIfAnyPurchased: Set<String>
)

class ReferrerLimits(val includedReferrersIds: Set<String>, val excludedReferrersIds: Set<String>)

/**
 * Passes when not all exclude-all products are owned, no exclude-any product is owned, every
 * include-all product is owned, and some include-any product is owned. E.g. with purchased {a},
 * excludeIfAllPurchased {a, b} passes while excludeIfAnyPurchased {a, b} fails.
 */
fun PurchaseLimits.isCorresponds(purchased: Set<String>): Boolean =
    !(excludeIfAllPurchased.isNotEmpty() && purchased.containsAll(excludeIfAllPurchased)) &&
        excludeIfAnyPurchased.none { it in purchased } &&
        purchased.containsAll(includeIfAllPurchased) &&
        (includeIfAnyPurchased.isEmpty() || includeIfAnyPurchased.any { it in purchased })

/**
 * A null referrer passes only when the include set is empty, since the sets hold only strings.
 */
fun ReferrerLimits.isCorresponds(referrer: String?): Boolean =
    (includedReferrersIds.isEmpty() || referrer in includedReferrersIds) && referrer !in excludedReferrersIds

/**
 * An event param condition holds when the event data has the same value under its key.
 */
fun match(param: Map.Entry<String, String>, data: Map<String, Any>): Boolean = data[param.key]?.toString() == param.value
