package oracle.mobile.cloud.internal.processor;

import oracle.mobile.cloud.internal.rest.RestMethodResult;

/**
 * Receives the result of a rest processor once its request is complete.
 */
public interface RestProcessorCallback
{
  public void onComplete(Object processor, RestMethodResult result) throws Exception;
}
