// Stands in for the shrunk name of AndPermission's Permission groups (com.yanzhenjie:permission 1.1.2). The shrunk
// field names follow the declaration order of the served class: a CALENDAR, b CAMERA, c CONTACTS, d LOCATION,
// e MICROPHONE, f PHONE, g SENSORS, h SMS, i STORAGE.
package com.yanzhenjie.permission;

public final class d_2 {
    public static final String[] b = Permission.CAMERA;
    public static final String[] e = Permission.MICROPHONE;
    public static final String[] f = Permission.PHONE;
    public static final String[] i = Permission.STORAGE;

    private d_2() {
    }
}
