package com.jalvolix.torob.data.api

/**
 * Thrown for failed HTTP responses; carries the status code and the start of the response body.
 */
class TorobHttpException(
    val status: Int,
    body: String,
) : RuntimeException("torob $status: ${body.take(80)}")
