package com.jalvolix.torob.data.api

/** Thrown when torob returns a rate-limit page. */
class RateLimitedException(body: String) :
    RuntimeException("rate limited: ${body.take(80)}")
