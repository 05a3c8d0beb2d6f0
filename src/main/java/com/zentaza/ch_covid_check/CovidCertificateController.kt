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

fun Any.toJson(): String = Gson().toJson(this)

class CovidCertificateController {
    private var logEnable: Boolean = false
    private var ignoreLocalTrustList: Boolean = false
    private var verificationJobs: MutableMap<CertificateHolder, Job> = mutableMapOf()

    companion object {
        val instance: CovidCertificateController = CovidCertificateController()
    }

    fun initialized(debug: Boolean, environment: Environment, apiKey: String, ignoreLocalTrustList: Boolean) {
        this.logEnable = debug
        this.ignoreLocalTrustList = ignoreLocalTrustList
        Config.appToken = apiKey
        CovidCertificateSdk.init(ChCovidCheckPlugin.currentActivity!!, environment.sdkEnvironment())
        logIfEnable("Covid check Initialized: environment = $environment, ignoreLocalTrustList = $ignoreLocalTrustList")
    }

    fun check(qrCode: String, listener: ResultListener) {
        when (val decodeState = CovidCertificateSdk.Wallet.decode(qrCode)) {
            is DecodeState.SUCCESS -> {
                val certificateHolder = decodeState.certificateHolder
                if (certificateHolder.containsDccCert()) {
                    val cert = certificateHolder.certificate as DccCert
                    logIfEnable("-------------Certificate------------- \n ${cert.toJson()}")
                    if (cert.isImmunisationCertificate()) {
                        val scope = GlobalScope
                        val verificationStateFlow = CovidCertificateSdk.Wallet.verify(
                            certificateHolder,
                            scope,
                            ignoreLocalTrustList = ignoreLocalTrustList
                        )
                        val job = scope.launch {
                            verificationStateFlow.collect { verificationState ->
                                // Results are delivered to the listener on the main thread
                                scope.launch(Dispatchers.Main) {
                                    when (verificationState) {
                                        is VerificationState.SUCCESS -> {
                                            logIfEnable("-------------Success------------- ")
                                            listener.onSuccess(cert)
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
                                                            isCertificateOK = false
                                                            errorCode = "SKIPPED"
                                                        }
                                                        else -> {
                                                        }
                                                    }
                                                }
                                            }


                                            if (isCertificateOK) {
                                                listener.onSuccess(cert)
                                            } else {
                                                listener.onError(errorCode)
                                            }

                                            verificationJobs[certificateHolder]?.cancel()
                                            verificationJobs.remove(certificateHolder)
                                        }
                                        else -> {
                                            logIfEnable("-------------LOADING-------------")
                                        }
                                    }
                                }
                            }
                        }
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

    private fun logIfEnable(log: Any) {
        if (logEnable) {
            ChCovidCheckPlugin.instance.debugLog(log)
        }
    }
}
