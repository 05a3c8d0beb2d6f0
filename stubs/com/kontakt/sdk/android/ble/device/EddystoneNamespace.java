// Stand-in for the Kontakt.io BLE SDK (not served; it drives beacons, a device): only what the plugin calls.
package com.kontakt.sdk.android.ble.device;

import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;

public final class EddystoneNamespace implements IEddystoneNamespace {
  private final String identifier;
  private final String namespace;

  private EddystoneNamespace(String identifier, String namespace) {
    this.identifier = identifier;
    this.namespace = namespace;
  }

  @Override
  public String getIdentifier() {
    return identifier;
  }

  @Override
  public String getNamespace() {
    return namespace;
  }

  @Override
  public String toString() {
    return "EddystoneNamespace{identifier=" + identifier + ", namespace=" + namespace + "}";
  }

  public static final class Builder {
    private String identifier;
    private String namespace;

    public Builder identifier(String identifier) {
      this.identifier = identifier;
      return this;
    }

    public Builder namespace(String namespace) {
      this.namespace = namespace;
      return this;
    }

    public EddystoneNamespace build() {
      return new EddystoneNamespace(identifier, namespace);
    }
  }
}
