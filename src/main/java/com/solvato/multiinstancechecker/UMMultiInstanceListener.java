/*
 * Callback that receives the matching peer's service text on detection.
 */
package com.solvato.multiinstancechecker;

public interface UMMultiInstanceListener {

  void multiInstanceDetected(String appID);

}
