/*
 * Trial length in days, subtracted from elapsed days in MyApp.
 */
@file:JvmName("MyAppKt")

package com.brasalin.easysync

const val TRIAL_DURATION_DAYS = 30
