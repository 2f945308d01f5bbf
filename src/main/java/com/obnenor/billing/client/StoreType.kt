/*
 * Enumerates the two store kinds in the billing client: Google and Huawei.
 */
package com.obnenor.billing.client

enum class StoreType {
    Google,
    Huawei
}
