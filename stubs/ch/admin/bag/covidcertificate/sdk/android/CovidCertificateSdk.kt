// Stand-in for the Android part of the COVID certificate SDK (not served): only what the app calls.
// Decoding and verification are sdk-core's. The trust-list backend (a server) is played by a file:
// the system property "covidcertificate.trustlist" names it, a JSON object whose "signatures",
// "revokedCertificates" and "ruleSet" are in sdk-core's own shapes (Jwks, RevokedCertificates, RuleSet).
package ch.admin.bag.covidcertificate.sdk.android

import android.content.Context
import ch.admin.bag.covidcertificate.sdk.core.data.ErrorCodes
import ch.admin.bag.covidcertificate.sdk.core.data.moshi.RawJsonStringAdapter
import ch.admin.bag.covidcertificate.sdk.core.decoder.CertificateDecoder
import ch.admin.bag.covidcertificate.sdk.core.models.healthcert.CertificateHolder
import ch.admin.bag.covidcertificate.sdk.core.models.state.DecodeState
import ch.admin.bag.covidcertificate.sdk.core.models.state.StateError
import ch.admin.bag.covidcertificate.sdk.core.models.state.VerificationState
import ch.admin.bag.covidcertificate.sdk.core.models.trustlist.Jwks
import ch.admin.bag.covidcertificate.sdk.core.models.trustlist.RevokedCertificates
import ch.admin.bag.covidcertificate.sdk.core.models.trustlist.RuleSet
import ch.admin.bag.covidcertificate.sdk.core.models.trustlist.TrustList
import ch.admin.bag.covidcertificate.sdk.core.verifier.CertificateVerifier
import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okio.buffer
import okio.source
import java.io.File

object CovidCertificateSdk {
    const val TRUST_LIST_PROPERTY = "covidcertificate.trustlist"

    /** The trust-list file stands for every environment's backend. */
    fun init(context: Context, environment: SdkEnvironment) {
    }

    object Wallet {
        fun decode(qrCode: String): DecodeState = CertificateDecoder.decode(qrCode)

        /** LOADING, then sdk-core's verdict; with no trust list (or ignoring the local one), ERROR as a failed download. */
        fun verify(
            certificateHolder: CertificateHolder,
            coroutineScope: CoroutineScope,
            ignoreLocalTrustList: Boolean = false
        ): Flow<VerificationState> {
            val state = MutableStateFlow<VerificationState>(VerificationState.LOADING)
            coroutineScope.launch(Dispatchers.IO) {
                // Unlike the SDK, which downloads its trust list from the backend, the file here
                // is read on every verify. A missing property, an unreadable file, bad JSON or an
                // absent section makes loadTrustList give null, and verify then reports
                // GENERAL_NETWORK_FAILURE.
                val trustList = if (ignoreLocalTrustList) null else loadTrustList()
                state.value = trustList?.let { CertificateVerifier().verify(certificateHolder, it) }
                    ?: VerificationState.ERROR(StateError(ErrorCodes.GENERAL_NETWORK_FAILURE, null, certificateHolder), null)
            }
            return state
        }
    }

    private fun loadTrustList(): TrustList? = runCatching {
        val moshi = Moshi.Builder().add(RawJsonStringAdapter()).build()
        JsonReader.of(File(System.getProperty(TRUST_LIST_PROPERTY)!!).source().buffer()).use { reader ->
            var signatures: Jwks? = null
            var revokedCertificates: RevokedCertificates? = null
            var ruleSet: RuleSet? = null
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "signatures" -> signatures = moshi.adapter(Jwks::class.java).fromJson(reader)
                    "revokedCertificates" -> revokedCertificates = moshi.adapter(RevokedCertificates::class.java).fromJson(reader)
                    "ruleSet" -> ruleSet = moshi.adapter(RuleSet::class.java).fromJson(reader)
                    else -> reader.skipValue()
                }
            }
            TrustList(signatures!!, revokedCertificates!!, ruleSet!!)
        }
    }.getOrNull()
}
