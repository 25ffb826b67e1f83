/*
 * Defines the package-level constant LOGIN_SMS_CODE_TYPE for the auth code.
 */
package com.zalvafen.androidexample.data.business.auth

const val LOGIN_SMS_CODE_TYPE = 1
