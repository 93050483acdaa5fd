/*
 * Plan levels that pair with a period to pick a plan.
 */
package com.jalvolix.torob.account.billing

enum class PlanTier { Basic, Pro }
