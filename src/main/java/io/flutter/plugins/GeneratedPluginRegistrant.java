/*
 * Wires the app's plugins into one FlutterEngine. ChCovidCheckPlugin is handed straight to the
 * engine's plugin registry. The other three are registered through a ShimPluginRegistry built over
 * that same engine, and each one asks registrarFor with its own fully qualified class name as the
 * key.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;

/**
 * The app's plugin registrant, in the place of the one that the Flutter tool writes: the v2 plugin
 * goes to the engine, each v1 plugin gets a registrar.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
    ShimPluginRegistry shimPluginRegistry = new ShimPluginRegistry(flutterEngine);
    flutterEngine.getPlugins().add(new com.zentaza.ch_covid_check.ChCovidCheckPlugin());
    io.zentaza.contact_permissions.ContactPermissionsPlugin.registerWith(shimPluginRegistry.registrarFor("io.zentaza.contact_permissions.ContactPermissionsPlugin"));
    io.zentaza.decryptor.DecryptorPlugin.registerWith(shimPluginRegistry.registrarFor("io.zentaza.decryptor.DecryptorPlugin"));
    io.zentaza.kontaktplugin.KontaktPlugin.registerWith(shimPluginRegistry.registrarFor("io.zentaza.kontaktplugin.KontaktPlugin"));
  }
}
