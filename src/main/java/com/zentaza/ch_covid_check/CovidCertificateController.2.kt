package com.zentaza.ch_covid_check

import ch.admin.bag.covidcertificate.sdk.core.models.healthcert.eu.DccCert

/**
 * True only when both names are present and the certificate holds exactly one entry in total.
 */
fun DccCert.isImmunisationCertificate(): Boolean {
    return person.givenName != null && person.familyName != null && immunisationType() != null
}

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
    map["firstName"] = person.givenName!!
    map["lastName"] = person.familyName!!
    map["birthday"] = this.dateOfBirth
    val type = this.immunisationType()!!

    val certMap = mutableMapOf<String, Any>()

    // The branch's details go under a key named after the type, e.g. "test".
    val disease: String = when (type) {
        "vaccination" -> vaccinations!![0].let {
            val disease = it.disease
            certMap["vaccine"] = it.vaccine
            certMap["medicinalProduct"] = it.medicinialProduct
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
    map["disease"] = disease
    map[type] = certMap
    return map
}
