/*
 * MainActivity implements this to forward the GCM registration id and user name to the page.
 */
package com.garriren.bsas;

public interface gcmResult {
    public void sendUIRegister(String regID, String userName);
}
