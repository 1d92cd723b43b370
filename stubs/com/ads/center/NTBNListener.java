/*
 * Stand-in for the outside ad SDK (see AdCenter): the result of a banner or native ad request.
 */
package com.ads.center;

public interface NTBNListener {
    void onFinish(boolean success, String msg);
}
