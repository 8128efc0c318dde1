/*
 * Builds a checker from three command-line arguments, prints every appID its listener reports and
 * one check() result, then stops it after Enter.
 */
package com.solvato.multiinstancechecker;

import java.io.IOException;

/**
 * Example: runs one checker for the arguments appID quantity localQuantity until Enter is pressed.
 */
public class UMMultiInstanceCheckerExample {

  public static void main(String[] args) throws IOException {
    // Missing or non-numeric arguments throw ArrayIndexOutOfBoundsException or
    // NumberFormatException before any checker exists.
    UMMultiInstanceChecker checker = new UMMultiInstanceChecker(args[0], Integer.parseInt(args[1]),
        Integer.parseInt(args[2]));
    checker.addMultiInstanceListener(new UMMultiInstanceListener() {
      public void multiInstanceDetected(String appID) {
        System.out.println("Another instance detected: " + appID);
      }
    });
    checker.start();
    System.out.println("check() = " + checker.check());
    System.out.println("Press Enter to stop.");
    System.in.read();
    checker.stop();
  }

}
