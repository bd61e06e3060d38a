/*
 * Short example of FindBTDev: lists the devices around, selects and remembers the given address,
 * then tracks it for a while (by connection, or connectionless when a second word is given) and
 * prints how many seconds ago it was last seen.
 * Uzycie: java ixletia.Przyklad ADRES [bezpolaczenia]
 */
package ixletia;

public class Przyklad {

   public static void main(String[] args) {
     FindBTDev szukacz = new FindBTDev();
     if (!szukacz.widzeLokalneUrzedzenie()) {
       System.out.println("Nie widze lokalnego urzadzenia bluetooth.");
       System.exit(1);
     }

     szukacz.findDevices();
     for (int i = 0; i < szukacz.getSize(); i++) {
       BTUrzadzenie u = szukacz.getElementAt(i);
       System.out.println(i + ": " + u.getAddress() + " klasa " + u.klasa + " nazwa " + u);
     }
     BTUrzadzenie wybrane = new BTUrzadzenie();
     wybrane.setAddress(args[0].toUpperCase());
     szukacz.setSelectedItem(wybrane);
     System.out.println("Wybrane: " + ((BTUrzadzenie) szukacz.getSelectedItem()).getAddress());
     szukacz.zapamietaj_domyslne_ustawienia("adres", args[0]);

     szukacz.ustawSledzonyAdres(args[0]);
     szukacz.ustawCzyConnectionnless(args.length > 1);
     szukacz.wlaczSledzenie();
     for (int i = 0; i < 24; i++) {
       try { Thread.sleep(5000); } catch (Exception e) { }
       System.out.println("Widziany " + (System.currentTimeMillis() - szukacz.podajKiedyWidziany()) / 1000 + " s temu");
     }
     szukacz.przerwijSzukanie();
     System.exit(0);
   }
} // klasa
