/*
 * Chooses a big or small cell layout for a list position. Tablets always get big cells and phones
 * in landscape always get small ones. Phones in portrait follow cellAspectForPhone: "b" for all
 * big, "s" for all small, or a repeating count pattern such as "2b3s".
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.tordarex.grimper.R;

public class RssCellStyleHelper extends ContextWrapper {

    public static final int TYPE_BIG = 1;
    public static final int TYPE_SMALL = 2;

    private final String cellAspectForPhone;

    public RssCellStyleHelper(Context base, String cellAspectForPhone) {
        super(base);

        this.cellAspectForPhone = cellAspectForPhone;
    }

    public int resolveCellTypeForPosition(int position) {
        // Resources are read on every call, so an orientation change takes effect without creating
        // a new helper.
        boolean isTabletDevice = getResources().getBoolean(R.bool.deviceIsATablet);
        boolean isDeviceOrientationPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (isTabletDevice) {
            return TYPE_BIG;
        } else {
            if (!isDeviceOrientationPortrait) {
                return TYPE_SMALL;
            } else {
                if (TextUtils.equals(cellAspectForPhone, "b")) {
                    return TYPE_BIG;
                }

                if (TextUtils.equals(cellAspectForPhone, "s")) {
                    return TYPE_SMALL;
                }

                // For "2b3s", the digits before 'b' give 2 big cells and the digits between 'b'
                // and 's' give 3 small ones. The string needs numeric parts, 'b' before 's', and
                // counts that sum to more than 0. Otherwise parseInt, substring or the modulo
                // below throws.
                int numberOfBigCells = Integer.parseInt(cellAspectForPhone.substring(0, cellAspectForPhone.indexOf("b")));
                int numberOfSmallCells = Integer.parseInt(cellAspectForPhone.substring(cellAspectForPhone.indexOf("b") + 1, cellAspectForPhone.indexOf("s")));

                int totalPeriod = numberOfBigCells + numberOfSmallCells;

                // The pattern repeats. With a period of 5, positions 0–1 are big and 2–4 small,
                // then 5–6 big again. Position 7 gives 7 % 5 = 2, which is not below 2, so small.
                int positionInPeriod = position % totalPeriod;

                return positionInPeriod < numberOfBigCells ? TYPE_BIG : TYPE_SMALL;
            }
        }
    }
}
