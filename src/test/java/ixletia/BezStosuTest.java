/*
 * FindBTDev without any Bluetooth stack (no -Dbluecove.stack=emulator), headless: the
 * constructor's "Bluetooth not found" dialog cannot open. Runs in its own JVM (reuseForks false).
 */
package ixletia;

import java.awt.HeadlessException;

import org.junit.Test;

public class BezStosuTest {

   @Test(expected = HeadlessException.class)
   public void konstruktorPokazujeOknoBrakuBluetooth() {
     new FindBTDev();
   }
}
