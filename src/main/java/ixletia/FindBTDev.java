/*
 * Tracks whether one chosen Bluetooth device is nearby, by running inquiries through the JSR-82
 * discovery callbacks and by writing a short probe over an open serial stream connection.
 * wlaczSledzenie starts a thread that calls sprawdzCzyJest at fixed intervals. Each call either
 * reopens the connection, writes to it, or (in connectionless mode) starts an inquiry, and every
 * success refreshes kiedyOstatnioWidziany. The inquiring flag is set by startInquiry and cleared
 * only by the inquiryCompleted callback, and findDevices and sprawdzCzyJest poll it. The device
 * slots filled during inquiry also back a Swing combo box.
 */
package ixletia;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.prefs.Preferences;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.event.ListDataListener;

/**
 * One object is both the discovery listener and the combo box model, so the arrays filled by
 * inquiry callbacks are what the list shows.
 */
public class FindBTDev implements DiscoveryListener, ComboBoxModel {
    
   static final UUID OBEX_FILE_TRANSFER = new UUID(0x1106);
   public static final UUID uuid = new UUID("1105", true);
   public static final UUID[] uuidy = new UUID[] { new UUID(0x0100) };
   int[] uidySerwisow = {0x0100,0x0101,0x1117,0x1117,0x3,0x8,0x8,0xc,0xf,0x1000,0x1000,0x1002,0x1002,0x1105,0x1117,0x1117,0x1115};
   
   DataOutputStream dos = null;
   /**
    * Fixes the capacity of both urzadzenie and listaUrzadzen; deviceDiscovered writes slot
    * ileUrzadzen without checking it against this.
    */
   final int MAX_URZADZEN = 200;
   /**
    * Sleep, in milliseconds, between two presence checks in the tracking thread.
    */
   int odstepMiedzySprawdzaniem = 2100; // milisekund czestotl. sprawdzania
   /**
    * True from a successful startInquiry until inquiryCompleted; while true, sprawdzCzyJest does
    * nothing.
    */
   boolean inquiring;  // for device synch
   boolean serviceSearch = false;
   boolean pytajOFriendly = false;
   boolean autoryzujPolaczenie = false;
   boolean szyfrujPolaczenie = false;
   boolean logoj = true;
   boolean connectionless = false;

   BTUrzadzenie[] urzadzenie;
   /**
    * Slots filled by the current inquiry; reset by startInquiry and reported as the combo box
    * size.
    */
   int ileUrzadzen = 0;
   int ileSerwisow = 0;
   int transID = 0;
   LocalDevice l;
   int znalezione=0;
   int licznik=0;
   boolean szukaj;
   int wybrane;
   /**
    * Milliseconds since the epoch of the last sighting; read through podajKiedyWidziany.
    */
   long kiedyOstatnioWidziany=0;
   String sledzonyAdres = "";
   String zapamietanyAdresPolaczenia = "";
   /**
    * Stays null until ustawAdresPolaczenia runs; utworzPolaczenie attempts the fast path only when
    * it is set.
    */
   String adresPolaczenia = null;
   RemoteDevice[] listaUrzadzen;
   RemoteDevice obserwowany = null;
   ServiceRecord [] records;
   L2CAPConnection conn;
   /**
    * A non-null sconn means a connection is treated as open; zamknijPolaczenie resets it.
    */
   StreamConnection sconn;
   OutputStream os;

    /**
     * Slots are preallocated so callbacks only set fields. The arrays are built before the stack
     * is touched, so the model stays usable if the stack cannot be reached.
     */
    public FindBTDev() {
        urzadzenie = new BTUrzadzenie[MAX_URZADZEN];
        listaUrzadzen = new RemoteDevice[MAX_URZADZEN];
        kiedyOstatnioWidziany=System.currentTimeMillis();
        for (int i = 0; i < MAX_URZADZEN; i++) {
          urzadzenie[i] = new BTUrzadzenie();   
        }

        records = new ServiceRecord[100];
          
     try {
      l = LocalDevice.getLocalDevice();
      }
      catch (BluetoothStateException e) {
      System.err.println("Cannot get local device: "+e);
        // The error codes appear in the dialog title: 1 when the stack reports a state error, 100
        // for a runtime failure, 0 for anything else.
        nieWidzeBluetooth(1);
        return;
      }
      catch (RuntimeException e) {
        System.err.println("Nie moge znalezc stosu bluetooth: "+e);
        nieWidzeSoftBluetooth(100);
        return;
      }
      catch (Exception e) {
        System.err.println("Nie moge zainicjalizowac stosu bluetooth: "+e);
        nieWidzeSoftBluetooth(0);
      }
    } // konstruktor FindBTDev()

   public boolean widzeLokalneUrzedzenie() {
      try {
          System.out.println("Local btaddr is "+ LocalDevice.getLocalDevice().getBluetoothAddress());
          if (LocalDevice.getLocalDevice().getBluetoothAddress().matches("000000000000")) {
           return false;
          }
          return true;
      } catch (BluetoothStateException e) {
         System.err.println("Cannot find LocalDevice "+e);
         return false;
      }

   } // widzeLokalneUrzedzenie

   public void nieWidzeBluetooth( int i) {
     // The option pane only serves as the parent component; the static call shows a modal dialog.
     JOptionPane jop = new JOptionPane();
     JOptionPane.showMessageDialog(jop, "Cannot find bluetooth device.",
     "BT Watcher: Bluetooth not found! (error "+i+")",
     JOptionPane.ERROR_MESSAGE);
   }

   public void nieWidzeSoftBluetooth(int i) {
     JOptionPane jop = new JOptionPane();
     JOptionPane.showMessageDialog(jop, "Cannot find bluetooth software.",
     "BT Watcher: Bluetooth software not found! (error "+i+")",
     JOptionPane.ERROR_MESSAGE);
   }   

   public boolean czyWlaczoneInquiry() {
     return inquiring;
   }


   public boolean czyConnectionless() {
     return connectionless;
   } // czyConnectionless()

   /**
    * Opens btwatcher.log in append mode for each entry and closes it again. The month has 1 added
    * because Calendar months count from zero, and no field is zero-padded. A failed write is
    * caught and ignored.
    */
   public void logEvent(String tresc) {
     BufferedWriter out;
     Calendar cal = new GregorianCalendar();
     String data = cal.get(Calendar.YEAR) +
     "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH)+
     " " + cal.get(Calendar.HOUR_OF_DAY) +
     ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);
     try {
      out = new BufferedWriter(new FileWriter("btwatcher.log", true));
      out.write(data+ " "+tresc+ "\n" );
      out.close();
     } catch(IOException e) {
     }

   }

   public void ustawCzyConnectionnless(boolean czy) {
     connectionless=czy;
   }


   public boolean  startInquiry() {
     // The count is cleared before the running check, so it is reset even when an inquiry is
     // already active.
     ileUrzadzen=0;
     if (inquiring) {
       return true;
     }
     // Waits 400 ms before asking the discovery agent to start.
     try { Thread.sleep(400); } catch (Exception e) { } 

     try {
         LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);
     } catch (BluetoothStateException e) {
         System.err.println("Cannot start inquiry: "+e);
         return false;
     }
     // Set only after the agent accepted the request; on failure the method returns false and the
     // flag keeps its value.
     inquiring = true;
     return true;

   } // startInquiry()

   /**
    * Called by the stack once per device found. The device is stored in slot ileUrzadzen, and its
    * friendly name is asked with alwaysAsk false. If reading the name fails, a fallback name is
    * built from the slot number and the address.
    */
   public void  deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
     String frnazwa="pusty";
     listaUrzadzen[ileUrzadzen] = btDevice;

     urzadzenie[ileUrzadzen].setAddress(btDevice.getBluetoothAddress().toUpperCase());
     urzadzenie[ileUrzadzen].setDeviceClass(cod.getMajorDeviceClass() + " " + cod.getMinorDeviceClass());
     try {
     urzadzenie[ileUrzadzen].setFriendlyName(btDevice.getFriendlyName(false));
     } catch (IOException ioe) { 
      urzadzenie[ileUrzadzen].setFriendlyName("Device"+ileUrzadzen+" "+btDevice.getBluetoothAddress());  
     }
       System.out.println(ileUrzadzen+" Found "+ btDevice.getBluetoothAddress()+" : " +
         urzadzenie[ileUrzadzen].frname+" : "+cod+" "+frnazwa);

     // czy to sledzone urzadzenie? jesli tak, konczymy inquiry
     if (  (urzadzenie[ileUrzadzen].getAddress().matches(sledzonyAdres.toUpperCase())) ) {
       obserwowany = listaUrzadzen[ileUrzadzen];
       try {
       LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry(this);
       } catch (BluetoothStateException e) {
         System.err.println("Cannot cancel inquiry: "+e);
         // This early return skips the increment, so the next discovery reuses the same slot.
         return;
       }
     }
     ileUrzadzen++;

   } // deviceDiscovered()



   /**
    * Blocks the caller, polling every 100 ms until inquiryCompleted clears inquiring; returns at
    * once if the inquiry could not start.
    */
   public void  findDevices() {
     System.out.println("findDevices()");
         if (!startInquiry()) {
             return;
         }

         while (inquiring) {
           try { Thread.sleep(100); } catch (Exception e) { }
         }
   } /* findDevices */


     /**
      * Each call writes from records[0]. ileSerwisow ends as the last index written: three records
      * leave it at 2.
      */
     public  void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
       for (int i = 0; i < servRecord.length; i++) {
           records[i] = servRecord[i];
           System.out.println("Znalazlem serwis : "+servRecord[i].getConnectionURL(0, false));
           ileSerwisow=i;
       }
     }

     public void serviceSearchCompleted(int transID, int respCode) {
       System.out.println("Service Search complet: "+respCode+
         "  "+DiscoveryListener.SERVICE_SEARCH_COMPLETED);
       // Clearing this releases the wait loop in utworzWolnePolaczenie.
       serviceSearch = false;

     }

  /**
   * Synchronized so notifyAll can wake threads waiting on this object. It clears inquiring, copies
   * the count into znalezione, then looks for the tracked address among the stored slots.
   */
  public synchronized void inquiryCompleted(int discType) {
    inquiring = false;
    znalezione = ileUrzadzen;
    System.out.println("inqCompleted  urzadzen "+ileUrzadzen);
    for (int i=0; i< ileUrzadzen; i++) {
      this.notifyAll();
      if (urzadzenie[i].getAddress().matches(sledzonyAdres.toUpperCase())) {
        if (connectionless) {
          // In connectionless mode, seeing the device in the inquiry results counts as a sighting.
          ustawWlasnieZobaczylem();
        }
        System.out.println(" znalazlem sledzone urzadzenie  "+obserwowany.getBluetoothAddress());
        obserwowany = listaUrzadzen[i];
        // A service search is requested only when none is pending and the mode uses connections.
        if ((!serviceSearch) && (!czyConnectionless())) {
          szukajSerwisow(obserwowany);
        }
        break;
      }
    }
  }

  public void ustawWlasnieZobaczylem() {
    kiedyOstatnioWidziany = System.currentTimeMillis();
  } // ustawWlasnieZobaczylem


  /**
   * Stores the flags that przygotojAdresPolaczenia passes on when it builds the address.
   */
  public void ustawAutoryzacje(boolean szyf, boolean aut) {
    System.out.println(" USTAWIAM AUTORYZACJE szyfrowanie: "+ szyf+" autoryzacja:"+aut );
    szyfrujPolaczenie = szyf;
    autoryzujPolaczenie = aut;
  }

  /**
   * Losing the device just closes the connection, so the next check tries to connect again.
   */
  public void ustawWlasnieZgubilem() {
    zamknijPolaczenie();
  }

    public synchronized void szukajSerwisow(RemoteDevice zdalneUrzadzenie) {
      serviceSearch = true;
      try {
        transID = LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(null, uuidy, zdalneUrzadzenie, this);
      } catch (BluetoothStateException e) {
        System.err.println("Cannot start service search: "+e);
        serviceSearch = false;
      }
  } // szukajSerwisow

  /**
   * Sets authenticate and encrypt in the URL from the two flags, and encrypt forces authenticate.
   * For example, flags (false, true) turn the URL into authenticate=true;encrypt=true; and both
   * reverse branches are skipped. replaceFirst changes only the first match, and only the exact
   * text with its trailing semicolon.
   */
  public void ustawAdresPolaczenia(String adres, boolean autoryzuj, boolean szyfruj) {
    if (szyfruj) autoryzuj=true;

    if (autoryzuj) {
      adres=adres.replaceFirst("authenticate=false;", "authenticate=true;");
    }

    if (szyfruj) {
      adres = adres.replaceFirst("encrypt=false;", "encrypt=true;");
    }

    if (!autoryzuj) {
      adres=adres.replaceFirst("authenticate=true;", "authenticate=false;");
    }

    if (!szyfruj) {
      adres = adres.replaceFirst("encrypt=true;", "encrypt=false;");
    }

    System.out.println("Ustawiony adres: "+adres+ " warunki: a "+autoryzuj+" b "+szyfruj);
    adresPolaczenia = adres;
  } // ustawAdresPolaczenia

  public String podajAdresPolaczenia() {
    return adresPolaczenia;
  }

  public String podajSledzonyAdres() {
    return sledzonyAdres;
  }
  
  // tworzy adres btspp (kanal 4) do sledzonego urzadzenia i zapisuje go w adresPolaczenia
  protected boolean przygotojAdresPolaczenia(int odKtoregoRekorduZaczac) {
/*
    when encrypt is true, authenticate must also be true.
 */

    // Starts from a URL with both options false, so ustawAdresPolaczenia only has to switch on
    // what the stored flags ask for.
    ustawAdresPolaczenia("btspp://"+podajSledzonyAdres()+":4;authenticate=false;encrypt=false;",autoryzujPolaczenie,szyfrujPolaczenie);
    return true;
  }

  // Proba polaczenia sie bez inquiry.
  public boolean utworzSzybkiePolaczenie(String adr) {
    try {
        // sconn is set only once os is open; on IOException the method reports false.
        StreamConnection polaczenie = (StreamConnection)Connector.open(adr);
        try { os = polaczenie.openOutputStream(); } catch (IOException e) { polaczenie.close(); throw e; }
        sconn = polaczenie;
    } catch (IOException e) {
      System.out.println("Nie udalo sie  szybkie polaczenie.");
      e.printStackTrace();
      return false;
    }
	return true;
  }


  // wolna metoda: szuka urzadzenia przez inquiry i probuje polaczenia
  public boolean utworzWolnePolaczenie() {
      if (obserwowany==null) {
        do {      
          findDevices();
          try { Thread.sleep(400); } catch (Exception e) {};
        } while (czyWlaczoneInquiry());
        while(serviceSearch) { 
          try { Thread.sleep(400); } catch (Exception e) {};
        }
      }
        if (sconn!=null) {
          System.out.println("utworzPolaczenie : proba zalozenia polaczeniakiedy polaczenie istnieje");
          return true;
        }

        if (obserwowany!=null) {
					for (int i=-1; i<ileSerwisow; i++) {
					  	if (przygotojAdresPolaczenia(i)) {
								try {
					  							StreamConnection polaczenie = (StreamConnection) Connector.open(adresPolaczenia);
                                                                                        try { os = polaczenie.openOutputStream(); } catch (IOException e) { polaczenie.close(); throw e; }
                                                                                        sconn = polaczenie;
					  					} catch (IOException e) {
								            System.out.println("Nie udalo sie wonlo polaczycz : "+adresPolaczenia);
								            e.printStackTrace();
                                        				}
		              				}
				  		if (sconn!=null) return true;
					}
      					return false;
        	}

      return false;
  } // utworzWolnePolaczenie


  /**
   * Tries only the fast path. With no stored address it clears obserwowany, so the next slow
   * attempt starts with a new inquiry.
   */
  public void utworzPolaczenie() {

    System.out.println("utworzPolaczenie: ");
    if (adresPolaczenia!=null) {
		if (utworzSzybkiePolaczenie(adresPolaczenia)) {
			if (logoj) {
			    logEvent("Connection created (fast) "+adresPolaczenia);
			}
			return;
		}
	} else {
		System.out.println(" Blad utworzPolaczenie: "+podajAdresPolaczenia());
		obserwowany=null;
	};	
  } // utworzPolaczenie


  /**
   * The stream is closed before the connection, each in its own try, and sconn is cleared even
   * when a close throws. The probe counter is reset and the close is logged.
   */
  public void zamknijPolaczenie() {
    try {if( os != null) os.close();
          } catch(IOException e) {
            e.printStackTrace();
          }
    try {if(sconn != null) sconn.close();
          } catch(IOException e) {
            e.printStackTrace();
          }
          sconn = null;
          licznik=0;
          if (logoj) {
            logEvent("Connection closed "+adresPolaczenia);
          }
          System.out.println("zamknijPolaczenie(): zamykam polaczenie");
  } // zamknijPolaczenie

  /**
   * Returns true while an inquiry is still running.
   */
  public boolean  skonczoneOdpytywanie() {
    return inquiring;
  }

  public int ileZnalezionych() {
    return znalezione;
  }

  public void ustawSledzonyAdres(String adres)  {
    // Both this address and the discovered ones are compared in upper case, so the case used here
    // does not matter.
    sledzonyAdres=new String(adres);
    System.out.println("Ustawiam adres do sledzenia:"+sledzonyAdres);
  }


  public void ustawPytajOFriendly(boolean wlaczony) {
    pytajOFriendly = wlaczony;
  }



  public long podajKiedyWidziany() {
    return kiedyOstatnioWidziany ;
  }

  /**
   * Resets the last-seen time so elapsed time counts from now. Each call starts a new thread that
   * loops until szukaj is cleared.
   */
  public void wlaczSledzenie() {
    szukaj=true;
    kiedyOstatnioWidziany=System.currentTimeMillis();

    Thread watek = new Thread("sledzenie") {
      public void run() {
        while (szukaj) {
          sprawdzCzyJest();
          try { Thread.sleep(odstepMiedzySprawdzaniem); } catch (Exception e) { };
        }
        // A connection made while przerwijSzukanie ran is closed here.
        if (sconn!=null) zamknijPolaczenie();
      }
    };
    watek.start();
  }



  public void przerwijSzukanie() {
    // The loop stops after its current sleep; the open connection is closed right away, and one the
    // thread opens meanwhile is closed when its loop ends.
    szukaj = false;
    System.out.println("Przerywam szukanie");
    zamknijPolaczenie();
  }

   public boolean czySzuka() {
     return szukaj;
   }

    void zapamietaj_domyslne_ustawienia(String co,String wartosc) {
      // Stores the pair in the user root preferences node.
      Preferences prefs = Preferences.userRoot();
      prefs.put(co, wartosc);
    }


     public Object getSelectedItem() {
       // The selected slot starts at 0, even before any device is found.
       return urzadzenie[wybrane];
     }

     /**
      * The argument must be a BTUrzadzenie. If several slots match, the last one wins; if none
      * match, the selection is kept.
      */
     public void setSelectedItem(Object u) {
       BTUrzadzenie urz = (BTUrzadzenie) u;
       for (int i=0; i< ileUrzadzen; i++) {
          if ( (urz.getAddress().matches(urzadzenie[i].getAddress()))) {
            wybrane=i;
          }
        }
     }

  // Tutaj sprawdzam czy jest :)
   public void sprawdzCzyJest() {
      // Does nothing while an inquiry runs, so a check never overlaps one.
      if (inquiring) {
        return ;
      }

      // In connectionless mode it waits 4 s and starts an inquiry; inquiryCompleted records the
      // sighting.
      if (czyConnectionless()) {
          System.out.println("praca bez podlaczenia");
          try { Thread.sleep(4000); } catch (Exception e) { };
          startInquiry();
          return ;
      }


      // First tries the fast path with the stored address.
      if (sconn==null) {
        System.err.println("sprawdzCzyJest:  nie ma polaczenia ");
        utworzPolaczenie();
      }

          // A successful write of the probe bytes counts as a sighting; an IOException closes the
          // connection so a later check rebuilds it.
          if (sconn!=null) {
              try {
                byte[] wiadomosc_testowa = "zufi".getBytes();
                os.write(wiadomosc_testowa);
                System.out.println("Polacznony "+ licznik++);
                ustawWlasnieZobaczylem();
              } catch(IOException e) {
                  System.err.println("SprawdzCzyJest: Dostalem IOException #"+licznik);
                  e.printStackTrace();
                ustawWlasnieZgubilem();
             }
      } else {
         // Reached only when the fast path left no connection; this runs inquiry and can block for
         // a long time.
         System.out.println("nie ma polaczenia, wiec zakladam od samego poczatku.");
         utworzWolnePolaczenie();
      } 
   } // sprawdzCzyJest



    /**
     * Slots past getSize are preallocated, so any index below MAX_URZADZEN returns an entry,
     * possibly empty or left from an earlier inquiry.
     */
    public BTUrzadzenie getElementAt (int i)
    { return urzadzenie[i];
    }

    public int getSize ()
    { return ileUrzadzen;
    }

    /**
     * Listeners are never stored, so views are not told about changes and see new devices only
     * when they query the model again.
     */
    public void removeListDataListener(ListDataListener l)
    { 
    }

    public void addListDataListener(ListDataListener l)
    {
    }

} // klasa
