/*
 * Reports a check's outcome: a DccCert on success, otherwise an error message.
 */
package com.zentaza.ch_covid_check

import ch.admin.bag.covidcertificate.sdk.core.models.healthcert.eu.DccCert

interface ResultListener {
    fun onSuccess(certInfo: DccCert)
    fun onError(error: String)
}
