package com.jalvolix.torob.account.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// DataStore یک نمونه برای هر نام فایل: یک بار، سطح فایل.
private val Context.accountDataStore: DataStore<Preferences> by preferencesDataStore(name = "jalvolix_account")
