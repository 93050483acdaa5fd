package com.jalvolix.torob.account.billing
