/*
 * Exposes a "decrypt" method on a Flutter method channel: each request map is decrypted on
 * RxJava's computation scheduler, and the results are collected on the main thread into one list
 * for the reply. Because flatMap runs requests concurrently, result order can differ from request
 * order, so "requestId" ties each result back to its request.
 */
package io.zentaza.decryptor

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

public class DecryptorPlugin : MethodCallHandler {
    companion object {
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            val channel = MethodChannel(registrar.messenger(), "io.zentaza.decryptor")
            channel.setMethodCallHandler(DecryptorPlugin())
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "decrypt") {
            call.argument<ArrayList<HashMap<String, String>>>("requests")?.let { requests ->
                Observable.fromIterable<HashMap<String, String>>(requests)
                        .flatMap { req ->
                            Observable.just<HashMap<String, String>>(req).subscribeOn(Schedulers.computation()).map { decrypt(it) }
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .toList()
                        .subscribe {
                            result.success(it)
                        }
            } ?: run {
                // When the "requests" argument is absent, the reply is an empty list rather than
                // an error.
                result.success(listOf<Map<String, Any>>())
            }
        } else {
            result.notImplemented()
        }
    }

    fun decrypt(req: HashMap<String, String>): HashMap<String, String> {
        val result = hashMapOf("requestId" to req["id"]!!, "data" to "")
        try {
            // A null return trips the !!, which the catch below treats like any other failure.
            result["data"] = Decryptor.decrypt(req["data"], req["key"], req["salt"])!!
        } catch (e: Exception) {
            // A failed decryption leaves "data" empty
        }

        return result
    }
}
