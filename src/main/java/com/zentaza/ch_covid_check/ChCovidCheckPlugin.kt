/*
 * Connects Flutter to the native certificate checker. The method channel "ch_covid_check" takes
 * "initialize" and "check" calls and passes them to the controller singleton, and the event
 * channel "ch_covid_check.log" sends debug text back to Dart. onAttachedToEngine also stores this
 * plugin as the companion instance, which debugLog and the controller's logger read, so it must
 * run before any logging happens. The activity lifecycle callbacks keep currentActivity current,
 * and initialize needs it to be non-null. Log messages are dropped while no Dart listener is
 * subscribed.
 */
package com.zentaza.ch_covid_check

import android.app.Activity

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import ch.admin.bag.covidcertificate.sdk.core.models.healthcert.eu.DccCert

class ChCovidCheckPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, StreamHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  /**
   * Set while a Dart listener is subscribed to the log channel and null otherwise, so debugLog
   * sends nothing without a listener.
   */
  private var eventSink: EventSink? = null

  companion object {
    /**
     * Set by the activity lifecycle callbacks and null between detach and reattach; a controller
     * initialize in that gap fails on its !!.
     */
    var currentActivity: Activity? = null
    lateinit var instance: ChCovidCheckPlugin
  }

  /**
   * Sends through the companion instance's sink, not this object's own field, and converts the
   * value with toString.
   */
  fun debugLog(log: Any) {
    instance.eventSink?.success(log.toString())
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ch_covid_check")
    channel.setMethodCallHandler(this)
    EventChannel(flutterPluginBinding.binaryMessenger, "ch_covid_check.log").setStreamHandler(this)
    instance = this
  }


  override fun onMethodCall(call: MethodCall, result: Result) {
    when {
      call.method == "initialize" -> {
        val args = call.arguments as List<Any>

        // The arguments are positional: debug flag, Environment constant name (valueOf throws for
        // an unknown name), API key and the ignore-local-trust-list flag. A list of any other
        // length gets an error reply and never reaches the controller.
        if (args.size == 4) {
          CovidCertificateController.instance.initialize(
            args[0] as Boolean,
            Environment.valueOf(args[1] as String),
            args[2] as String,
            args[3] as Boolean,
          )
          result.success(null)
        } else {
          result.error("Wrong input", null, null)
        }
      }
      call.method == "check" -> {
        // The reply arrives later from the listener, and both outcomes go through success: a map
        // of certificate fields on acceptance or a plain error string, so Dart tells them apart by
        // type.
        CovidCertificateController.instance.check(call.arguments as String, object : ResultListener {
          override fun onSuccess(certInfo: DccCert) {
            result.success(certInfo.toJson())
          }

          override fun onError(error: String) {
            result.success(error)
          }
        })
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the method handler is cleared; the log event channel keeps its stream handler.
    channel.setMethodCallHandler(null)
  }


  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    currentActivity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
    currentActivity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    currentActivity = binding.activity
  }

  override fun onDetachedFromActivity() {
    currentActivity = null
  }


  override fun onListen(arguments: Any?, events: EventSink?) {
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }
}
