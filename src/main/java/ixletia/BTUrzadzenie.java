/*
 * One device found by inquiry: a slot of the list that FindBTDev serves as a combo box model.
 * The fields start empty, since FindBTDev matches addresses also on slots no inquiry filled.
 */
package ixletia;

public class BTUrzadzenie {

   String adres = "";
   String klasa = "";
   String frname = "";

   public void setAddress(String a) {
     adres = a;
   }

   public String getAddress() {
     return adres;
   }

   public void setDeviceClass(String k) {
     klasa = k;
   }

   public void setFriendlyName(String nazwa) {
     frname = nazwa;
   }

   // Combo box pokazuje urzadzenie po jego przyjaznej nazwie.
   public String toString() {
     return frname;
   }

} // klasa
