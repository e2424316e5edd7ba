/*
 * Receives the extras string of each foreground message.
 */
package cn.gov.renrerio.jz.interfaces;

public interface GetDataListener {
    void onMessage(String message);
}
