/*
 * Wraps EventTracker.track in one extension per event, each fixing the type from Events and
 * passing the shop ref and name positionally when the event concerns a shop. Extra data goes into
 * a JSON object built with snake_case keys, and events without extra data pass no props at all.
 */
package com.jalvolix.torob.analytics

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun EventTracker.appOpen() = track(Events.APP_OPEN)

fun EventTracker.storeEditOpened(ref: String?, name: String?) = track(Events.STORE_EDIT_OPENED, ref, name)

fun EventTracker.storeEditUnsupported(ref: String?, name: String?) = track(Events.STORE_EDIT_UNSUPPORTED, ref, name)

fun EventTracker.shopAdded(ref: String, name: String?) = track(Events.SHOP_ADDED, ref, name)

fun EventTracker.importStarted(ref: String, name: String?) = track(Events.IMPORT_STARTED, ref, name)

/**
 * product_count is put as a JSON number, so a count of 42 becomes {"product_count":42}.
 */
fun EventTracker.importCompleted(ref: String, name: String?, productCount: Int) =
    track(Events.IMPORT_COMPLETED, ref, name, buildJsonObject { put("product_count", productCount) })

fun EventTracker.importFailed(ref: String, name: String?, reason: String) =
    track(Events.IMPORT_FAILED, ref, name, buildJsonObject { put("reason", reason) })

/**
 * Only the local id is sent, inside props, because no shop ref or name is passed for this event.
 */
fun EventTracker.captchaHit(localShopId: Long) =
    track(Events.CAPTCHA_HIT, props = buildJsonObject { put("local_shop_id", localShopId) })

fun EventTracker.shopSetMain(ref: String, name: String?) = track(Events.SHOP_SET_MAIN, ref, name)

fun EventTracker.shopUnsetMain(ref: String, name: String?) = track(Events.SHOP_UNSET_MAIN, ref, name)

fun EventTracker.shopRefreshed(ref: String, name: String?) = track(Events.SHOP_REFRESHED, ref, name)

fun EventTracker.shopArchived(ref: String, name: String?) = track(Events.SHOP_ARCHIVED, ref, name)

/**
 * myRef fills the shop ref slot and may be null, the competitor goes into props, and no shop name
 * is passed.
 */
fun EventTracker.compareOpened(myRef: String?, competitorRef: String) =
    track(Events.COMPARE_OPENED, myRef, props = buildJsonObject { put("competitor_ref", competitorRef) })

fun EventTracker.paywallViewed() = track(Events.PAYWALL_VIEWED)

fun EventTracker.purchaseStarted(sku: String) =
    track(Events.PURCHASE_STARTED, props = buildJsonObject { put("sku", sku) })

fun EventTracker.purchaseFailed(sku: String, reason: String) =
    track(Events.PURCHASE_FAILED, props = buildJsonObject {
        put("sku", sku)
        put("reason", reason)
    })
