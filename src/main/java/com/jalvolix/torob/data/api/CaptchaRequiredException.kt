package com.jalvolix.torob.data.api

/** Thrown when torob serves a captcha / anti-bot page instead of data. */
class CaptchaRequiredException(val failedUrl: String? = null, body: String) :
    RuntimeException("anti-bot page returned: ${body.take(80)}")
