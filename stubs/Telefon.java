/*
 * Stand-in for the tracked phone, not part of FindBTDev: one emulated device on BlueCove's
 * emulator (run with -Dbluecove.stack=emulator). It prints its address, is discoverable (GIAC),
 * offers serial port services so that RFCOMM channel 4 is one of them, accepts the connection on
 * channel 4, reads what comes in, and exits after the seconds given on the command line.
 */
import java.io.InputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class Telefon {

   public static void main(String[] args) throws Exception {
     final long koniec = System.currentTimeMillis() + 1000L * Integer.parseInt(args[0]);
     Thread odliczanie = new Thread("odliczanie") {
       public void run() {
         try { Thread.sleep(koniec - System.currentTimeMillis()); } catch (Exception e) { }
         System.out.println("Telefon odchodzi");
         System.exit(0);
       }
     };
     odliczanie.setDaemon(true);
     odliczanie.start();

     LocalDevice l = LocalDevice.getLocalDevice();
     System.out.println("Adres telefonu: " + l.getBluetoothAddress());
     l.setDiscoverable(DiscoveryAgent.GIAC);

     // Emulator numeruje kanaly od 1 w kolejnosci otwierania, wiec czwarty serwis ma kanal 4.
     StreamConnectionNotifier serwis = null;
     for (int i = 1; i <= 4; i++) {
       serwis = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1101) + ";name=Port" + i);
     }
     System.out.println("Serwis: " + l.getRecord(serwis).getConnectionURL(0, false));
     while (true) {
       StreamConnection polaczenie = serwis.acceptAndOpen();
       System.out.println("Polaczono");
       InputStream is = polaczenie.openInputStream();
       byte[] bufor = new byte[64];
       int n;
       while ((n = is.read(bufor)) > 0) {
         System.out.println("Odebralem: " + new String(bufor, 0, n));
       }
       polaczenie.close();
     }
   }
}
