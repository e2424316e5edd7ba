/*
 * Process-wide static holder for one BluetoothDevice; the last value set wins, and it is null
 * until set.
 */
package com.veltefen.identitysdk.bluetoolth;

import android.bluetooth.BluetoothDevice;

public class BTData {
    public static BluetoothDevice mBD;

    public static BluetoothDevice getmBD() {
        return mBD;
    }

    public static void setmBD(BluetoothDevice mBD) {
        BTData.mBD = mBD;
    }
}
