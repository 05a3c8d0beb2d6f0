/*
 * Checks that starting MainActivity registers every plugin channel. Each method channel must
 * answer an unknown method with not implemented, and listening on each event channel must not
 * throw.
 */
package io.zentaza.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startRegistersEveryPluginChannel() throws Exception {
    Dart dart = new Dart();
    for (String channel : new String[] {"ch_covid_check", "io.zentaza.flutter.contact_permissions", "io.zentaza.decryptor", "io.zentaza.kontakt"}) {
      assertEquals(channel, "not implemented", dart.call(channel, "unknown", null).text);
    }
    for (String channel : new String[] {"ch_covid_check.log", "io.zentaza.kontakt/devices", "io.zentaza.kontakt/eddystones", "io.zentaza.kontakt/state"}) {
      dart.listen(channel);
    }
  }
}
