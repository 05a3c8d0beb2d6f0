/*
 * Names three environments with a string value each and maps every one to its covid certificate
 * SDK environment.
 */
package com.zentaza.ch_covid_check

import ch.admin.bag.covidcertificate.sdk.android.SdkEnvironment

enum class Environment(val value: String) {
    DEV("DEV"), ABN("ABN"), PROD("PROD");

    fun sdkEnvironment(): SdkEnvironment =
            when (this) {
                DEV -> SdkEnvironment.DEV
                ABN -> SdkEnvironment.ABN
                PROD -> SdkEnvironment.PROD
            }
}
