/*
 * Opens the file named by the first argument as a PilotFile, reads it and prints each record's ID
 * and size. An IOException prints the path and error, then exits with status 1.
 */
import ctag.pilot.PilotFile;
import ctag.pilot.RecResBase;

import java.io.IOException;
import java.util.Enumeration;

class TestPilotFile {
  public static void main(String[] args) {

    try {
      PilotFile pdb = new PilotFile(args[0], "r");
      pdb.read();
      Enumeration e = pdb.getRecords().elements();
      while (e.hasMoreElements()) {
        RecResBase rra = (RecResBase) e.nextElement();
        System.out.println("ID: " + rra.getId() + "    - size: " + rra.getSize());
      }
    } catch (IOException unlikely) {
      System.err.println(args[0] + ": " + unlikely);
      System.exit(1);
    }
  }
}
