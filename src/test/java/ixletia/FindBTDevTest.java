/*
 * Tests of FindBTDev on BlueCove's emulator in-process: the test thread is FindBTDev's device,
 * and a second emulated device plays the phone. Its stack is made the default of every thread,
 * so the "sledzenie" thread and the discovery callbacks reach the same emulated device.
 */
package ixletia;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

public class FindBTDevTest {

   /**
    * The phone thread writes these each time it comes up and the tests read them from other
    * threads; setup awaits the latch, so they are set before the first FindBTDev is built.
    */
   static volatile String adresTelefonu, nazwaTelefonu;
   /**
    * The phone thread appends while a test reads, hence a StringBuffer; the connection test
    * expects it to contain "zufi".
    */
   static final StringBuffer odebrane = new StringBuffer();
   // Jedno wspolne inquiry (ok. 11 s) dla listy urzadzen i szukania serwisow.
   static FindBTDev znalazca;

   @BeforeClass
   public static void uruchomEmulator() throws Exception {
     // Deleting the log first means the log().contains checks can only match lines written during
     // this run.
     Files.deleteIfExists(Paths.get("btwatcher.log"));
     EmulatorTestsHelper.startInProcessServer();
     EmulatorTestsHelper.useThreadLocalEmulator();
     // Must come after useThreadLocalEmulator, since it copies the stack ID that call gave the
     // test thread.
     BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
     CountDownLatch gotowy = new CountDownLatch(1);
     EmulatorTestsHelper.runNewEmulatorStack(() -> telefon(gotowy));
     // Setup fails if the phone has not published its address within 10 s, because
     // ustawSledzonyAdres below needs that address.
     assertTrue(gotowy.await(10, TimeUnit.SECONDS));
     // The finder is built only once the phone is discoverable, and the tracked address is set
     // before findDevices, so the service search test can expect the phone's service in
     // records[0].
     znalazca = new FindBTDev();
     znalazca.ustawSledzonyAdres(adresTelefonu);
     znalazca.findDevices();
   }

   // Telefon: serwisy btspp z kanalem 4; po pierwszej probce odchodzi i wraca z tym samym adresem.
   static void telefon(CountDownLatch gotowy) {
     try {
       // Each pass is one life of the phone; after one connection it shuts its stack down and
       // comes back with the same address, so FindBTDev sees it leave and return.
       while (true) {
         LocalDevice l = LocalDevice.getLocalDevice();
         l.setDiscoverable(DiscoveryAgent.GIAC);
         StreamConnectionNotifier serwis = null;
         // Only the last of the four notifiers is kept and accepts connections; the log check
         // expects that one on channel 4.
         for (int i = 1; i <= 4; i++) {
           serwis = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1101) + ";name=Port" + i);
         }
         adresTelefonu = l.getBluetoothAddress();
         nazwaTelefonu = l.getFriendlyName();
         gotowy.countDown();
         // Blocks until FindBTDev connects; a single read of up to 4 bytes, so at most 4 bytes per
         // connection reach odebrane.
         StreamConnection polaczenie = serwis.acceptAndOpen();
         byte[] bufor = new byte[4];
         int n = polaczenie.openInputStream().read(bufor);
         if (n > 0) odebrane.append(new String(bufor, 0, n));
         BlueCoveImpl.shutdownThreadBluetoothStack();
         EmulatorTestsHelper.useThreadLocalEmulator(null, adresTelefonu);
       }
     } catch (IOException e) {
       e.printStackTrace();
     }
   }

   @AfterClass
   public static void zatrzymajEmulator() {
     EmulatorTestsHelper.stopInProcessServer();
   }

   // Czeka, az watek "sledzenie" zakonczy sie po przerwijSzukanie, zanim ruszy nastepny test.
   @After
   public void poczekajNaSledzenie() throws InterruptedException {
     for (Thread t : Thread.getAllStackTraces().keySet()) {
       // The tracking thread is found by name; the 30 s limit lets a stuck thread delay the suite
       // without hanging it.
       if (t.getName().equals("sledzenie")) t.join(30000);
     }
   }

   static void czekaj(BooleanSupplier warunek, int sekund) throws InterruptedException {
     // Polls every 100 ms, up to sekund * 10 times, e.g. 600 polls for 60 s; the assert below
     // checks once more, so a condition that turns true during the last sleep still passes.
     for (int i = 0; i < sekund * 10 && !warunek.getAsBoolean(); i++) Thread.sleep(100);
     assertTrue(warunek.getAsBoolean());
   }

   static String log() {
     try {
       return new String(Files.readAllBytes(Paths.get("btwatcher.log")));
     } catch (IOException e) {
       return "";
     }
   }

   @Test
   public void znajdujeUrzadzeniaDoListy() {
     FindBTDev f = znalazca;
     assertFalse(f.czyWlaczoneInquiry());
     assertEquals(f.ileZnalezionych(), f.getSize());
     BTUrzadzenie telefon = null;
     for (int i = 0; i < f.getSize(); i++) {
       if (f.getElementAt(i).getAddress().equals(adresTelefonu)) telefon = f.getElementAt(i);
     }
     assertNotNull(telefon);
     // toString yields the friendly name, which must match the phone's.
     assertEquals(nazwaTelefonu, telefon.toString());
   }

   @Test
   public void sledziPrzezPolaczenieIWznawiaJeSzybko() throws Exception {
     FindBTDev f = new FindBTDev();
     f.ustawSledzonyAdres(adresTelefonu);
     f.wlaczSledzenie();
     long start = f.podajKiedyWidziany();
     try {
       // The "fast" line only appears after the phone has left and come back; przerwijSzukanie
       // sits in finally so the thread stops even when the wait fails.
       czekaj(() -> log().contains("Connection created (fast) btspp://" + adresTelefonu + ":4;"), 60);
     } finally {
       f.przerwijSzukanie();
     }
     assertTrue(odebrane.toString().contains("zufi"));
     assertTrue(f.podajKiedyWidziany() > start);
     assertFalse(f.czySzuka());
   }

   @Test
   public void przerwaneSledzenieZamykaPolaczenieZalozonePozniej() throws Exception {
     FindBTDev f = new FindBTDev();
     f.ustawSledzonyAdres(adresTelefonu);
     f.wlaczSledzenie();
     // Stops tracking while an inquiry is running, then after the thread ends requires that no
     // connection is left open.
     czekaj(f::czyWlaczoneInquiry, 10);
     f.przerwijSzukanie();
     poczekajNaSledzenie();
     assertNull(f.sconn);
   }

   @Test
   public void sledziBezPolaczenia() throws Exception {
     FindBTDev f = new FindBTDev();
     // The lower-case address must still be matched against the found device.
     f.ustawSledzonyAdres(adresTelefonu.toLowerCase());
     f.ustawCzyConnectionnless(true);
     f.wlaczSledzenie();
     long start = f.podajKiedyWidziany();
     try {
       czekaj(() -> f.podajKiedyWidziany() > start, 30);
     } finally {
       f.przerwijSzukanie();
     }
     assertNull(f.sconn);
   }

   @Test
   public void szyfrowanieWymuszaAutoryzacjeWAdresie() {
     FindBTDev f = new FindBTDev();
     f.ustawSledzonyAdres("0B1000000009");
     f.ustawAutoryzacje(true, false);
     f.przygotojAdresPolaczenia(0);
     // Although the second flag is false, the expected URL carries both authenticate=true and
     // encrypt=true.
     assertEquals("btspp://0B1000000009:4;authenticate=true;encrypt=true;", f.podajAdresPolaczenia());
   }

   @Test
   public void flagiWylaczoneZmieniajaTrueNaFalse() {
     FindBTDev f = new FindBTDev();
     f.ustawAdresPolaczenia("btspp://X:4;authenticate=true;encrypt=true;", false, false);
     // The flags overwrite the URL's values in both directions, false to true as well as true to
     // false.
     assertEquals("btspp://X:4;authenticate=false;encrypt=false;", f.podajAdresPolaczenia());
     f.ustawAdresPolaczenia("btspp://X:4;authenticate=false;encrypt=true;", true, false);
     assertEquals("btspp://X:4;authenticate=true;encrypt=false;", f.podajAdresPolaczenia());
   }

   @Test
   public void szukaSerwisowSledzonegoUrzadzenia() throws Exception {
     FindBTDev f = znalazca;
     // Service search for the tracked address runs in the background after findDevices; the test
     // waits until its flag drops.
     czekaj(() -> !f.serviceSearch, 10);
     assertNotNull(f.records[0]);
     assertTrue(f.records[0].getConnectionURL(0, false).startsWith("btspp://" + adresTelefonu + ":"));
   }

   @Test
   public void zapisujeZdarzenieDoLogu() {
     new FindBTDev().logEvent("proba zapisu");
     LocalDate d = LocalDate.now();
     String[] linie = log().split("\n");
     String ostatnia = linie[linie.length - 1];
     // The expected date prefix uses unpadded numbers, so a one-digit month or day appears as one
     // digit.
     assertTrue(ostatnia, ostatnia.startsWith(d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth() + " "));
     assertTrue(ostatnia.endsWith(" proba zapisu"));
   }

   @Test
   public void nieudanaProbkaZamykaPolaczenie() {
     FindBTDev f = new FindBTDev();
     f.adresPolaczenia = "btspp://0B1000000008:4;authenticate=false;encrypt=false;";
     f.sconn = new StreamConnection() {
       public InputStream openInputStream() { return null; }
       public java.io.DataInputStream openDataInputStream() { return null; }
       public OutputStream openOutputStream() { return null; }
       public java.io.DataOutputStream openDataOutputStream() { return null; }
       public void close() { }
     };
     f.os = new OutputStream() {
       // Both write and close throw, so the probe must drop sconn and log the closing even though
       // close itself fails.
       public void write(int b) throws IOException { throw new IOException("zerwane"); }
       public void close() throws IOException { throw new IOException("zerwane"); }
     };
     f.sprawdzCzyJest();
     assertNull(f.sconn);
     assertTrue(log().contains("Connection closed " + f.adresPolaczenia));
   }

   @Test
   public void widziLokalneUrzedzenie() {
     assertTrue(new FindBTDev().widzeLokalneUrzedzenie());
   }

   @Test
   public void zapamietujeDomyslneUstawienie() {
     new FindBTDev().zapamietaj_domyslne_ustawienia("adres", "0B1000000009");
     // The value is read back from the user-root Preferences under the same key.
     assertEquals("0B1000000009", Preferences.userRoot().get("adres", null));
   }

   @Test
   public void wyborZostajePrzyNieznanymAdresie() {
     FindBTDev f = new FindBTDev();
     f.ileUrzadzen = 2;
     f.urzadzenie[0].setAddress("0B1000000008");
     f.urzadzenie[1].setAddress("0B1000000009");
     BTUrzadzenie u = new BTUrzadzenie();
     u.setAddress("0B1000000009");
     f.setSelectedItem(u);
     // Selecting by an equal address stores the list's own slot, not the object passed in.
     assertSame(f.urzadzenie[1], f.getSelectedItem());
     u.setAddress("0B1000000007");
     f.setSelectedItem(u);
     // An address found in no slot leaves the previous selection in place.
     assertSame(f.urzadzenie[1], f.getSelectedItem());
   }
}
