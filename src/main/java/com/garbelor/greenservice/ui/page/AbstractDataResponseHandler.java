/*
 * Receives a result with an integer state, either as a normal result or as a top refresh.
 */
package com.garbelor.greenservice.ui.page;

public interface AbstractDataResponseHandler<T>
{
    public void resultAvailable(int state, T result);

    public void resultTopAvailable(int state, T result);

}
