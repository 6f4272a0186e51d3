/*
 * Adapts the native-library manager's callback to a task source: success completes it with an
 * empty string and an error fails it, releasing prepareSo's wait.
 */
package dradelor.sdk.core.internal;

import com.sunrain.toolkit.bolts.tasks.TaskCompletionSource;

import dradelor.sdk.support.EsException;
import dradelor.sdk.support.ISoManager;

class SoPrepareCallback implements ISoManager.Callback {

  final TaskCompletionSource source;
  final EsAppLoader owner;

  SoPrepareCallback(EsAppLoader loader, TaskCompletionSource source){
    this.owner = loader;
    this.source = source;
  }

  @Override
  public void onError(EsException e) {
    source.setError(e);
  }

  @Override
  public void onSuccess() {
    source.setResult("");
  }
}
