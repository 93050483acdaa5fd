/*
 * Enumerates four refresh steps, from discovery through product ranking to idle.
 */
package com.jalvolix.torob.domain.refresh

enum class Step { Discovering, FetchingProducts, RankingProducts, Idle }
