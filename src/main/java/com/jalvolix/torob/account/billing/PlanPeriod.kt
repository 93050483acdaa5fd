/*
 * Billing periods that pair with a tier to pick a plan.
 */
package com.jalvolix.torob.account.billing

enum class PlanPeriod { Monthly, SixMonth }
