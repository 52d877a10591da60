/*
 * Declares native static methods only, with a static initializer that calls EntryPoint.stub(22)
 * when the class first loads, before any of them can run; the Java side adds just four string
 * fields.
 */
package com;

import android.content.Context;

import java.io.InputStream;

import np.dcc.protect.EntryPoint;

public class save {
    private static String path = "";
    private static String r0 = "data0";
    private static String r1 = "data1";
    private static String r2 = "data2";

    static {
        EntryPoint.stub(22);
    }
    public static native void a(Context context);

    private static native boolean ch(Context context);

    private static native String d(int index, Context context);

    private static native InputStream is(int index, Context context);

    private static native String o(String input);

    private static native boolean obb(Context context);

    private static native boolean r(int index, Context context);

    private static native void unZip(int index, Context context);
}
