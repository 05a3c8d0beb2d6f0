/*
 * Drives the ch_covid_check channel through Dart the way the Flutter side would, using
 * certificates that hc1 builds and signs right here. Before any test runs, the companion object
 * makes one EC key pair. It writes a trust list to a temporary file that holds that key's public
 * point under kid and one revoked identifier, then points the system property that
 * CovidCertificateSdk reads at that file. Every check first initializes the plugin with four
 * arguments and then sends the QR text. The reply's value is a map of fields for an accepted
 * certificate, or a reason string for a refused one.
 */
package com.zentaza.ch_covid_check

import ch.admin.bag.covidcertificate.sdk.android.CovidCertificateSdk
import ch.admin.bag.covidcertificate.sdk.core.data.ErrorCodes
import ch.admin.bag.covidcertificate.sdk.core.utils.Base45
import ch.admin.bag.covidcertificate.sdk.core.verifier.nationalrules.certlogic.enumContains
import COSE.AlgorithmID
import COSE.Attribute
import COSE.HeaderKeys
import COSE.OneKey
import COSE.Sign1Message
import com.upokecenter.cbor.CBORObject
import io.zentaza.app.Dart
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.util.Base64
import java.util.zip.DeflaterOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Certificates made here: a DCC in a CWT, signed as COSE_Sign1 ES256 with a key of this test, zlib, Base45. */
@RunWith(RobolectricTestRunner::class)
class CovidCheckTest {
    private val dart = Dart()

    companion object {
        // Generated once per run. Only certificates signed with this pair can pass the signature
        // check, because its public point is the single entry in the trust list.
        private val trusted = newKey()
        // The same key id goes into the trust list (as Base64) and into every message's protected
        // header, which lets the verifier pick the key.
        private val kid = byteArrayOf(7, 1, 7, 1, 7, 1, 7, 1)
        private const val NAMES = """"nam":{"fn":"Muster","gn":"Hans","fnt":"MUSTER","gnt":"HANS"},"dob":"1980-02-03""""
        // Its dn and sd of 2 come back as doseNumber and totalDoses "2". Its ci is the identifier
        // that the revocation case rewrites.
        private const val VACCINATION = """{"tg":"840539006","vp":"1119349007","mp":"EU/1/20/1528","ma":"ORG-100030215","dn":2,"sd":2,"dt":"2021-06-01","co":"CH","is":"BAG","ci":"URN:UVCI:01:CH:V1"}"""
        private const val TEST = """{"tg":"840539006","tt":"LP6464-4","sc":"2021-06-01T10:00:00Z","tr":"260415000","co":"CH","is":"BAG","ci":"URN:UVCI:01:CH:T1"}"""

        // Runs when the companion is first loaded, so the file exists before any test reaches the
        // plugin. Both validDuration values are 172800000 ms, which is two days.
        init {
            val point = (trusted.public as ECPublicKey).w
            fun base64(value: Any) = Base64.getEncoder().encodeToString(if (value is BigInteger) value.toByteArray() else value as ByteArray)
            val file = File.createTempFile("trustlist", ".json")
            file.writeText("""{"signatures": {"certs": [{"keyId": "${base64(kid)}", "alg": "ES256", "use": "sig", "crv": "P-256",
                "x": "${base64(point.affineX)}", "y": "${base64(point.affineY)}"}]},
                "revokedCertificates": {"revokedCerts": ["URN:UVCI:01:CH:REVOKED"], "validDuration": 172800000},
                "ruleSet": {"displayRules": [], "rules": [], "valueSets": {}, "validDuration": 172800000}}""")
            // The path has to be set before any verify runs, because the trust list is read from
            // this property on every verification.
            System.setProperty(CovidCertificateSdk.TRUST_LIST_PROPERTY, file.path)
        }

        private fun newKey(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

        // Builds a CWT with issuer CH (claim 1), issued-at now (claim 6) and expiry a day later
        // (claim 4, now plus 86400 s), with the DCC under claim -260, key 1. It signs the CWT,
        // deflates it with zlib and Base45-encodes it after the HC1: prefix. Passing another
        // signer keeps the trusted kid but uses a different key.
        fun hc1(entries: String, signer: KeyPair = trusted): String {
            val now = System.currentTimeMillis() / 1000
            // entries is a JSON fragment such as "v":[...]. It is placed after ver and the names,
            // inside one object.
            val dcc = CBORObject.FromJSONString("""{"ver":"1.3.0",$NAMES,$entries}""")
            val cwt = CBORObject.NewMap().Add(1, "CH").Add(6, now).Add(4, now + 86400).Add(-260, CBORObject.NewMap().Add(1, dcc))
            val message = Sign1Message()
            message.addAttribute(HeaderKeys.Algorithm, AlgorithmID.ECDSA_256.AsCBOR(), Attribute.PROTECTED)
            message.addAttribute(HeaderKeys.KID, CBORObject.FromObject(kid), Attribute.PROTECTED)
            message.SetContent(cwt.EncodeToBytes())
            message.sign(OneKey(signer.public, signer.private))
            val zlib = ByteArrayOutputStream()
            // use closes the deflater, which finishes the zlib stream before zlib's bytes are
            // read.
            DeflaterOutputStream(zlib).use { it.write(message.EncodeToBytes()) }
            return "HC1:" + Base45.getEncoder().encodeToString(zlib.toByteArray())
        }
    }

    /**
     * Initializes before every check, so each call runs with the given debug flag and
     * ignoreLocalTrustList. The arguments are debug, "DEV", "key" and ignoreLocalTrustList, and a
     * successful initialize must answer with null.
     */
    private fun check(qrCode: String, debug: Boolean = false, ignoreLocalTrustList: Boolean = false): Any? {
        assertEquals("success null", dart.call("ch_covid_check", "initialize", listOf(debug, "DEV", "key", ignoreLocalTrustList)).text)
        // value holds the result map or the reason text. If no reply came within call's wait, it
        // stays null.
        return dart.call("ch_covid_check", "check", qrCode).value
    }

    @Test
    fun initializeWantsFourArguments() {
        // With three arguments instead of four, initialize replies with the error code Wrong
        // input.
        assertEquals("Wrong input", dart.call("ch_covid_check", "initialize", listOf(false, "PROD", "key")).errorCode)
    }

    @Test
    fun checkGivesTheFieldsOfOneVaccinationOrTest() {
        assertEquals(mapOf("firstName" to "Hans", "lastName" to "Muster", "birthday" to "1980-02-03", "disease" to "840539006",
            "vaccination" to mapOf("vaccine" to "1119349007", "medicinalProduct" to "EU/1/20/1528", "doseNumber" to "2",
                "totalDoses" to "2", "vaccinationDate" to "2021-06-01", "country" to "CH", "issuer" to "BAG",
                "identifier" to "URN:UVCI:01:CH:V1")), check(hc1(""""v":[$VACCINATION]""")))
        // Only the result's test entry is compared here. Its keys come from tt, sc, tr, co, is and
        // ci of TEST.
        assertEquals(mapOf("type" to "LP6464-4", "testDate" to "2021-06-01T10:00:00Z", "result" to "260415000", "country" to "CH",
            "issuer" to "BAG", "identifier" to "URN:UVCI:01:CH:T1"), (check(hc1(""""t":[$TEST]""")) as Map<*, *>)["test"])
    }

    @Test
    fun checkAnswersWhyACertificateIsRefused() {
        assertEquals("Invalid_qrcode", check("no certificate"))
        // A DCC holding both a vaccination and a test is refused, even though each entry alone
        // passes.
        assertEquals("Invalid_certificate", check(hc1(""""v":[$VACCINATION],"t":[$TEST]""")))
        // Signed with a fresh key but still labelled with the trusted kid, so the signature does
        // not verify.
        assertEquals("Invalid_signature", check(hc1(""""v":[$VACCINATION]""", newKey())))
        // Only the identifier changes, to the one listed under revokedCerts.
        assertEquals("Revoked_certificate", check(hc1(""""v":[${VACCINATION.replace("CH:V1", "CH:REVOKED")}]""")))
        // With the local trust list ignored, verification gets no trust list, and the reply value
        // is the general network failure code.
        assertEquals(ErrorCodes.GENERAL_NETWORK_FAILURE, check(hc1(""""v":[$VACCINATION]"""), ignoreLocalTrustList = true))
    }

    @Test
    fun debugLogReachesDart() {
        // Listening starts before check so both log lines are caught: first the initialize line
        // with its environment and flag, then the decoded certificate's JSON.
        val log = dart.listen("ch_covid_check.log")
        check(hc1(""""v":[$VACCINATION]"""), debug = true)
        assertEquals("Covid check Initialized: environment = DEV, ignoreLocalTrustList = false", log[0])
        assertTrue(log[1].toString().startsWith("-------------Certificate------------- \n {\"version\":\"1.3.0\""))
    }

    @Test
    fun enumContainsFindsConstantsByName() {
        // enumContains matches names case-sensitively: ABN is a constant of Environment, and abn
        // is not.
        assertTrue(enumContains<Environment>("ABN"))
        assertFalse(enumContains<Environment>("abn"))
    }
}
