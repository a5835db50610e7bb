/*
 * Callback contract: an implementer receives one String result when a task completes.
 */
package com.oq.solution.keygen.Listner;

public interface AsyncListener {

  void  onTaskCompleted(String result);
}
