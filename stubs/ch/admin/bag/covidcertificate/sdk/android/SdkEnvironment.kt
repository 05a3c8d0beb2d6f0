// Stand-in for the Android part of the COVID certificate SDK (not served): only what the app calls.
package ch.admin.bag.covidcertificate.sdk.android

enum class SdkEnvironment { DEV, ABN, PROD }
