/*
 * Supplies a two-page pager: page 0 shows BluetoothImageFragment titled 蓝牙读卡 (Bluetooth card
 * reading), page 1 IdentityImageFragment titled 二维码读卡 (QR-code card reading).
 */
package com.veltefen.identitysdk.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.veltefen.identitysdk.ui.fragment.BluetoothImageFragment;
import com.veltefen.identitysdk.ui.fragment.IdentityImageFragment;

public class ReaderPagerAdapter extends FragmentPagerAdapter {

    public ReaderPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * FragmentPagerAdapter calls getItem only when a position's fragment is not already in the
     * FragmentManager, so each page is created once; positions beyond 0 and 1 return null, which a
     * count of 2 keeps the pager from requesting.
     */
    @Override
    public Fragment getItem(int position) {

        if (position == 0) {
            return new BluetoothImageFragment();
        } else if (position == 1) {
            return new IdentityImageFragment();
        } else {
            return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return "蓝牙读卡";
        } else if (position == 1) {
            return "二维码读卡";
        } else {
            return null;
        }
    }
}
