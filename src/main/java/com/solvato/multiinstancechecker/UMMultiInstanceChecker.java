/*
 * Counts other processes that advertise the same application ID over multicast DNS (JmDNS), and
 * notifies listeners when a limit is exceeded. start() creates the JmDNS instance, subscribes to
 * the service type and registers this process's own service with appID as its text. Each resolved
 * service then triggers check(), which recounts matching peers on the same address against
 * localQuantity and on other addresses against quantity. check() needs start() first, because
 * jmdns and serviceInfo are only set there; stop() unregisters and closes.
 */
package com.solvato.multiinstancechecker;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

public class UMMultiInstanceChecker implements ServiceTypeListener, ServiceListener {

  private String appID;

  private Logger logger = Logger.getLogger(this.getClass().getName());

  private static String serviceType = "_ummic._tcp.local.";

  private JmDNS jmdns;

  private ServiceInfo serviceInfo;

  private String name;

  private CopyOnWriteArrayList<UMMultiInstanceListener> multiInstanceListeners;

  private int quantity;

  private int localQuantity;

  /**
   * Both counters start at 1 so that they include this process, and check() resets them on each
   * pass; with quantity 2, the second other-address peer makes 3 > 2 and is detected.
   */
  private int appIDCounter = 1;

  private int localAppIDCounter = 1;

  public UMMultiInstanceChecker(String appID, int quantity, int localQuantity) {
    this.appID = appID;
    this.quantity = quantity;
    this.localQuantity = localQuantity;
  }

  public void serviceAdded(ServiceEvent serviceEvent) {
    System.out.println("serviceAdded-serviceEvent = " + serviceEvent);
    System.out.println("serviceEvent.getInfo() = " + serviceEvent.getInfo());
    if (serviceEvent.getInfo().equals(serviceInfo)) {
      // Ignoramos
    }
  }

  public void serviceRemoved(ServiceEvent serviceEvent) {
    System.out.println("serviceRemoved-serviceEvent = " + serviceEvent);
  }

  public void serviceResolved(ServiceEvent serviceEvent) {
    System.out.println("serviceResolved-serviceEvent = " + serviceEvent);
    System.out.println("serviceEvent.getName() = " + serviceEvent.getName());
    // Listeners fire only when a limit is exceeded and the resolved service is itself a peer, so
    // resolving our own registration never notifies anyone.
    boolean detected = check();
    if (detected && isAnotherInstance(serviceEvent.getInfo())) {
      // Another instance detected
      fireMultiInstanceDetected(serviceEvent.getInfo());
    }
  }

  public void serviceTypeAdded(ServiceEvent serviceEvent) {
  }

  public void subTypeForServiceTypeAdded(ServiceEvent serviceEvent) {
  }

  public void addMultiInstanceListener(UMMultiInstanceListener multiInstanceListener) {
    if (multiInstanceListener == null) {
      return;
    }
    if (multiInstanceListeners == null) {
      multiInstanceListeners = new CopyOnWriteArrayList<UMMultiInstanceListener>();
    }
    multiInstanceListeners.add(multiInstanceListener);
  }

  public synchronized boolean check() {
    boolean detected = false;
    ServiceInfo[] serviceInfos = jmdns.list(serviceType);
    // With no listing, the method reports no detection and leaves the counters as they were.
    if (serviceInfos == null) {
      return detected;
    }
    appIDCounter = 1;
    localAppIDCounter = 1;
    for (ServiceInfo serviceInfo : serviceInfos) {
      String remoteInetAddress = null;
      String localInetAddress = null;
      try {
        // A missing or empty address list leaves the address null, and that peer is then counted
        // as remote.
        remoteInetAddress = serviceInfo.getInetAddresses()[0].getHostAddress();
      } catch (Exception e) {
      }
      try {
        localInetAddress = this.serviceInfo.getInetAddresses()[0].getHostAddress();
      } catch (Exception e) {
      }
      if (isAnotherInstance(serviceInfo)) {
        if ((localInetAddress != null) && (remoteInetAddress != null)
            && localInetAddress.equals(remoteInetAddress)) {
          localAppIDCounter++;
          detected = localAppIDCounter > localQuantity;
          if (detected) {
            logger.info(String.format("MIC: %d local instanced detected.", localAppIDCounter));
            // The loop stops at the first limit exceeded, so the logged count is always that limit
            // plus one, not the full number of peers.
            break;
          }
        } else {
          appIDCounter++;
          detected = appIDCounter > quantity;
          if (detected) {
            logger.info(String.format("MIC: %d remote instanced detected.", appIDCounter));
            break;
          }
        }
      }
    }
    return detected;
  }

  private boolean isAnotherInstance(ServiceInfo serviceInfo) {
    String serviceInfoAppID = serviceInfo.getNiceTextString();
    // A peer matches when its text equals appID; our own registration is excluded by equality with
    // serviceInfo.
    return !serviceInfo.equals(this.serviceInfo) && serviceInfoAppID.equals(appID);
  }

  private void fireMultiInstanceDetected(ServiceInfo serviceInfo) {
    if ((multiInstanceListeners == null) || (serviceInfo == null)) {
      return;
    }
    String info = serviceInfo.getNiceTextString();
    for (UMMultiInstanceListener umMultiInstanceListener : multiInstanceListeners) {
      umMultiInstanceListener.multiInstanceDetected(info);
    }
  }

  /**
   * Returns true when there is nothing to remove, otherwise the list's own removal result.
   */
  public boolean removeMultiInstanceListener(UMMultiInstanceListener multiInstanceListener) {
    if (multiInstanceListener == null) {
      return true;
    }
    if (multiInstanceListeners == null) {
      return true;
    }
    return multiInstanceListeners.remove(multiInstanceListener);
  }

  public void start() {
    try {
      jmdns = JmDNS.create("UMMIC");
      jmdns.addServiceListener(serviceType, this);
      // The timestamp suffix gives each start a distinct instance name.
      name = "UMMIC" + System.currentTimeMillis();
      serviceInfo = ServiceInfo.create(serviceType, name, 0, appID);
      jmdns.registerService(serviceInfo);
    } catch (IOException e) {
      logger.log(Level.WARNING, "", e);
      // Wrapped as unchecked so that callers of start() need not declare IOException.
      throw new UncheckedIOException(e);
    }
  }

  public void stop() {
    try {
      if (jmdns != null) {
        if (serviceInfo != null) {
          jmdns.unregisterService(serviceInfo);
        }
        jmdns.close();
      }
    } catch (IOException e) {
      logger.log(Level.WARNING, "", e);
    }
  }

}
