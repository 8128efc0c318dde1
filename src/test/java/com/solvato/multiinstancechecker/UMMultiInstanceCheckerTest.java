/*
 * Exercises UMMultiInstanceChecker end to end over loopback. Each test starts checkers through
 * start(), which records them so stopAll() stops them after the test. Assertions that must become
 * true poll with waitFor until the condition holds or 20 seconds pass. Together the tests expect
 * same-address peers to count against localQuantity, other-address peers against quantity, other
 * appIDs not at all, and stopped peers to drop out.
 */
package com.solvato.multiinstancechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/**
 * Runs real checkers over JmDNS on loopback only: 127.0.0.1, and 127.0.0.2 for another address.
 */
public class UMMultiInstanceCheckerTest {

  private List<UMMultiInstanceChecker> started = new ArrayList<UMMultiInstanceChecker>();

  private UMMultiInstanceChecker start(String appID, int quantity, int localQuantity, String address) {
    // The property is JVM-wide and stays set between calls, so it is set again before each
    // construction to give the next checker its address.
    System.setProperty("net.mdns.interface", address);
    UMMultiInstanceChecker checker = new UMMultiInstanceChecker(appID, quantity, localQuantity);
    checker.start();
    started.add(checker);
    return checker;
  }

  private static boolean waitFor(Callable<Boolean> condition) throws Exception {
    long deadline = System.currentTimeMillis() + 20000;
    while (!condition.call() && (System.currentTimeMillis() < deadline)) {
      Thread.sleep(200);
    }
    // A final check after the loop lets a condition that turns true at the deadline still pass.
    return condition.call();
  }

  @After
  public void stopAll() {
    // The parallel stream lets the stop() calls of one test run concurrently.
    started.parallelStream().forEach(UMMultiInstanceChecker::stop);
  }

  @Test
  public void sameAddressCountsAgainstLocalQuantityAndTellsListeners() throws Exception {
    final List<String> told = Collections.synchronizedList(new ArrayList<String>());
    final List<String> toldRemoved = Collections.synchronizedList(new ArrayList<String>());
    UMMultiInstanceListener removed = toldRemoved::add;
    UMMultiInstanceChecker first = start("myApp", 5, 1, "127.0.0.1");
    // A null listener is accepted here and removing it later is expected to return true.
    first.addMultiInstanceListener(null);
    first.addMultiInstanceListener(told::add);
    first.addMultiInstanceListener(removed);
    // The removed listener must never be told; toldRemoved is checked empty at the end.
    assertTrue(first.removeMultiInstanceListener(removed));
    assertTrue(first.removeMultiInstanceListener(null));
    UMMultiInstanceChecker second = start("myApp", 5, 1, "127.0.0.1");
    assertTrue(waitFor(first::check));
    assertTrue(waitFor(second::check));
    assertTrue(waitFor(() -> !told.isEmpty()));
    assertEquals("myApp", told.get(0));
    assertTrue(toldRemoved.isEmpty());
  }

  @Test
  public void localQuantityIsAnUpperBoundAndOtherAppIDsAreNotCounted() throws Exception {
    final List<String> told = Collections.synchronizedList(new ArrayList<String>());
    UMMultiInstanceChecker allowsOne = start("myApp", 10, 1, "127.0.0.1");
    allowsOne.addMultiInstanceListener(told::add);
    UMMultiInstanceChecker allowsTwo = start("myApp", 10, 2, "127.0.0.1");
    UMMultiInstanceChecker otherApp = start("otherApp", 10, 1, "127.0.0.1");
    assertTrue(waitFor(allowsOne::check));
    // Two myApp instances share the address, which exceeds allowsOne's limit of 1 but not
    // allowsTwo's limit of 2.
    assertFalse(allowsTwo.check());
    // Its only peers use another appID, so nothing counts against otherApp.
    assertFalse(otherApp.check());
    assertFalse(told.contains("otherApp"));
  }

  @Test
  public void otherAddressCountsAgainstQuantity() throws Exception {
    UMMultiInstanceChecker local = start("myApp", 1, 5, "127.0.0.1");
    UMMultiInstanceChecker remote = start("myApp", 1, 5, "127.0.0.2");
    // localQuantity 5 is not reached, so only quantity 1 can make each side report the other.
    assertTrue(waitFor(local::check));
    assertTrue(waitFor(remote::check));
  }

  @Test
  public void stoppedInstanceIsNoLongerCounted() throws Exception {
    UMMultiInstanceChecker first = start("myApp", 10, 1, "127.0.0.1");
    UMMultiInstanceChecker second = start("myApp", 10, 1, "127.0.0.1");
    assertTrue(waitFor(first::check));
    second.stop();
    // Waits until first no longer counts the stopped second.
    assertTrue(waitFor(() -> !first.check()));
  }

}
