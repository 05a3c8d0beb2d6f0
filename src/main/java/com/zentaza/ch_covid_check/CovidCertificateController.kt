/*
 * Decodes a scanned QR payload with the SDK wallet and accepts only certificates with both names
 * and exactly one entry. For those it collects the SDK verification flow and turns the first final
 * state into a single listener call. initialize must run first: it sets the app token, starts the
 * SDK on the current activity and stores the flags that check reads. Each running verification is
 * kept in verificationJobs under its certificate holder and is cancelled and removed once a final
 * state has been delivered. DccCert.toJson flattens an accepted certificate into the map sent back
 * to Flutter.
 */
package com.zentaza.ch_covid_check

import ch.admin.bag.covidcertificate.sdk.android.CovidCertificateSdk
import ch.admin.bag.covidcertificate.sdk.android.data.Config
import ch.admin.bag.covidcertificate.sdk.core.models.healthcert.CertificateHolder
import ch.admin.bag.covidcertificate.sdk.core.models.healthcert.eu.DccCert
import ch.admin.bag.covidcertificate.sdk.core.models.state.CheckRevocationState
import ch.admin.bag.covidcertificate.sdk.core.models.state.CheckSignatureState
import ch.admin.bag.covidcertificate.sdk.core.models.state.DecodeState
import ch.admin.bag.covidcertificate.sdk.core.models.state.VerificationState

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Builds a new Gson for every call. For a DccCert receiver the more specific map-returning
 * extension below wins, so callers who want a JSON string must cast to Any first.
 */
fun Any.toJson(): String = Gson().toJson(this)

class CovidCertificateController {
    private var logEnable: Boolean = false
    private var ignoreLocalTrustList: Boolean = false
    // Holds the collecting job for each verification in progress. SUCCESS, ERROR and INVALID
    // remove the entry, while loading states leave it in place.
    private var verificationJobs: MutableMap<CertificateHolder, Job> = mutableMapOf()

    companion object {
        // One shared controller, so the flags set by initialize apply to every later check call.
        val instance: CovidCertificateController = CovidCertificateController()
    }

    fun initialize(debug: Boolean, environment: Environment, apiKey: String, ignoreLocalTrustList: Boolean) {
        this.logEnable = debug
        this.ignoreLocalTrustList = ignoreLocalTrustList
        Config.appToken = apiKey
        // Throws a NullPointerException when no activity is attached to the plugin.
        CovidCertificateSdk.init(ChCovidCheckPlugin.currentActivity!!, environment.sdkEnvironment())
        logIfEnable("Covid check Initialized: environment = $environment, ignoreLocalTrustList = $ignoreLocalTrustList")
    }

    fun check(qrCode: String, listener: ResultListener) {
        // An ERROR decode gives "Invalid_qrcode". A successful decode with no DCC, or one that
        // fails isImmunisationCertificate, gives "Invalid_certificate". Only the remaining case
        // starts verification.
        when (val decodeState = CovidCertificateSdk.Wallet.decode(qrCode)) {
            is DecodeState.SUCCESS -> {
                val certificateHolder = decodeState.certificateHolder
                if (certificateHolder.containsDccCert()) {
                    val cert = certificateHolder.certificate as DccCert
                    // The cast to Any picks the Gson string serializer instead of the DccCert map
                    // extension.
                    logIfEnable("-------------Certificate------------- \n ${(cert as Any).toJson()}")
                    if (cert.isImmunisationCertificate()) {
                        val scope = GlobalScope
                        // Uses the ignoreLocalTrustList value from the last initialize call, or
                        // false if initialize never ran.
                        val verificationStateFlow = CovidCertificateSdk.Wallet.verify(
                            certificateHolder,
                            scope,
                            ignoreLocalTrustList = ignoreLocalTrustList
                        )
                        // Collection runs in GlobalScope, tied to no activity, and lasts until the
                        // job stored in verificationJobs is cancelled.
                        val job = scope.launch {
                            verificationStateFlow.collect { verificationState ->
                                // Results are delivered to the listener on the main thread
                                scope.launch(Dispatchers.Main) {
                                    when (verificationState) {
                                        is VerificationState.SUCCESS -> {
                                            logIfEnable("-------------Success------------- ")
                                            listener.onSuccess(cert)
                                            // Cancelling the collecting job stops the flow, so no
                                            // later state reaches the listener and the Flutter
                                            // result gets a single reply.
                                            verificationJobs[certificateHolder]?.cancel()
                                            verificationJobs.remove(certificateHolder)
                                        }
                                        is VerificationState.ERROR -> {
                                            logIfEnable(
                                                "-------------Error------------- " +
                                                        "\n code: ${verificationState.error.code}" +
                                                        " \n message: ${verificationState.error.message}" +
                                                        "\n validityRange: ${verificationState.validityRange}"
                                            )
                                            // Sends the error message when there is one, and
                                            // otherwise the error code.
                                            listener.onError(verificationState.error.message ?: verificationState.error.code)
                                            verificationJobs[certificateHolder]?.cancel()
                                            verificationJobs.remove(certificateHolder)
                                        }
                                        is VerificationState.INVALID -> {
                                            logIfEnable(
                                                "-------------Invalid------------- " +
                                                        "\n signatureState: ${verificationState.signatureState?.toString()} " +
                                                        "\n nationalRulesState: ${verificationState.nationalRulesState?.toString()}" +
                                                        "\n revocationState: ${verificationState.revocationState?.toString()}" +
                                                        "\n validityRange: ${verificationState.validityRange}"
                                            )

                                            // The certificate starts as accepted. The signature
                                            // state is checked first, and the revocation state
                                            // only if the signature did not fail, so errorCode
                                            // names the first failure found. For example, a
                                            // signature INVALID together with a revocation INVALID
                                            // gives "Invalid_signature".
                                            var isCertificateOK = true
                                            var errorCode = ""
                                            verificationState.signatureState?.let {
                                                when (it) {
                                                    is CheckSignatureState.ERROR -> {
                                                        isCertificateOK = false
                                                        errorCode = it.error.message ?: it.error.code
                                                    }
                                                    is CheckSignatureState.INVALID -> {
                                                        isCertificateOK = false
                                                        errorCode = "Invalid_signature"
                                                    }
                                                    else -> {
                                                    }
                                                }
                                            }

                                            if (isCertificateOK) {
                                                verificationState.revocationState?.let {
                                                    when (it) {
                                                        is CheckRevocationState.ERROR -> {
                                                            isCertificateOK = false
                                                            errorCode = it.error.message ?: it.error.code
                                                        }
                                                        is CheckRevocationState.INVALID -> {
                                                            isCertificateOK = false
                                                            errorCode = "Revoked_certificate"
                                                        }
                                                        is CheckRevocationState.SKIPPED -> {
                                                            // A skipped revocation check counts as a failure and
                                                            // is reported as "SKIPPED".
                                                            isCertificateOK = false
                                                            errorCode = "SKIPPED"
                                                        }
                                                        else -> {
                                                        }
                                                    }
                                                }
                                            }


                                            // Whichever branch is taken, the job is cancelled and
                                            // removed below, so an INVALID state always ends the
                                            // verification.
                                            if (isCertificateOK) {
                                                listener.onSuccess(cert)
                                            } else {
                                                listener.onError(errorCode)
                                            }

                                            verificationJobs[certificateHolder]?.cancel()
                                            verificationJobs.remove(certificateHolder)
                                        }
                                        else -> {
                                            // Any other state only writes a log line; the job
                                            // stays in the map and collection goes on.
                                            logIfEnable("-------------LOADING-------------")
                                        }
                                    }
                                }
                            }
                        }
                        // The map entry is written after launch; a later check with the same
                        // holder key replaces the stored job reference.
                        verificationJobs[certificateHolder] = job
                    } else {
                        listener.onError("Invalid_certificate")
                    }
                } else {
                    listener.onError("Invalid_certificate")
                }
            }
            is DecodeState.ERROR -> listener.onError("Invalid_qrcode")
        }
    }

    // When debug is on, this reads the plugin's lateinit instance, which must already be set by
    // onAttachedToEngine.
    private fun logIfEnable(log: Any) {
        if (logEnable) {
            ChCovidCheckPlugin.instance.debugLog(log)
        }
    }
}

/**
 * True only when both names are present and the certificate holds exactly one entry in total.
 */
fun DccCert.isImmunisationCertificate(): Boolean {
    return person.givenName != null && person.familyName != null && immunisationType() != null
}

/**
 * An expression like x?.isEmpty() != false is true for a null list as well as an empty one,
 * because the null result is not equal to false. So vaccinations of size 1 with tests null and
 * pastInfections empty gives "vaccination".
 */
fun DccCert.immunisationType(): String? {
    // Exactly one of the three lists must hold a single entry while the other two are null or
    // empty; one vaccination plus one test gives null.
    return if ((vaccinations?.size == 1) && (tests?.isEmpty() != false && pastInfections?.isEmpty() != false)) "vaccination"
    else if (vaccinations?.isEmpty() != false && (tests?.size == 1) && pastInfections?.isEmpty() != false) "test"
    else if (vaccinations?.isEmpty() != false && tests?.isEmpty() != false && (pastInfections?.size == 1)) "pastInfection"
    else null
}


/**
 * Call only when isImmunisationCertificate() is true, or the !! lookups throw.
 */
fun DccCert.toJson(): Map<String, Any> {
    val map = hashMapOf<String, Any>()
    // This !! and the one below throw if a name is missing, a case isImmunisationCertificate
    // already rules out.
    map["firstName"] = person.givenName!!
    map["lastName"] = person.familyName!!
    map["birthday"] = this.dateOfBirth
    // This !! throws unless exactly one entry exists; the type chosen here also becomes the key of
    // the nested map.
    val type = this.immunisationType()!!

    val certMap = mutableMapOf<String, Any>()

    // The branch's details go under a key named after the type, e.g. "test".
    val disease: String = when (type) {
        "vaccination" -> vaccinations!![0].let {
            val disease = it.disease
            certMap["vaccine"] = it.vaccine
            certMap["medicinalProduct"] = it.medicinialProduct
            // The dose counts are stored as strings, for example 2 becomes "2".
            certMap["doseNumber"] = it.doseNumber.toString()
            certMap["totalDoses"] = it.totalDoses.toString()
            certMap["vaccinationDate"] = it.vaccinationDate
            certMap["country"] = it.country
            certMap["issuer"] = it.certificateIssuer
            certMap["identifier"] = it.certificateIdentifier
            disease
        }
        "test" -> tests!![0].let {
            val disease = it.disease
            certMap["type"] = it.type
            certMap["testDate"] = it.timestampSample
            certMap["result"] = it.result
            certMap["country"] = it.country
            certMap["issuer"] = it.certificateIssuer
            certMap["identifier"] = it.certificateIdentifier
            // Optional test fields are added only when present, so the keys can be absent.
            it.naaTestName?.let { name -> certMap["naaTestName"] = name }
            it.ratTestNameAndManufacturer?.let { name: String ->
                certMap["ratTestName"] = name
            }
            it.testCenter?.let { testCenter: String -> certMap["testCenter"] = testCenter }
            disease
        }
        "pastInfection" -> pastInfections!![0].let {
            val disease = it.disease
            certMap["dateFirstPositiveTest"] = it.dateFirstPositiveTest
            certMap["country"] = it.countryOfTest
            certMap["validFrom"] = it.validFrom
            certMap["validUntil"] = it.validUntil
            certMap["issuer"] = it.certificateIssuer
            certMap["identifier"] = it.certificateIdentifier
            disease
        }
        else -> ""
    }
    // The top-level keys are firstName, lastName, birthday, disease and one key named after the
    // type.
    map["disease"] = disease
    // For a single test certificate this adds "test" mapped to type, testDate, result, country,
    // issuer, identifier and any optional test names or centre.
    map[type] = certMap
    return map
}
