/*
 * Holds one shared string constant, currency, for use across the app.
 */
package com.zennera.AppUtils

const val currency = "\u0930"
