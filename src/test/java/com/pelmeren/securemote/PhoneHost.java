package com.pelmeren.securemote;

import org.junit.After;
import org.junit.BeforeClass;

import java.io.File;

/**
 * The host's part of running the app under Robolectric: the app's data folder that a phone gives it, where
 * BleDbHelper copies its command database (R.string.DB_PATH). Each test starts from the shipped database.
 */
public abstract class PhoneHost {

    static final File DATA = new File("/data/data/com.pelmeren.securemote/databases");

    @BeforeClass
    public static void dataFolder() {
        DATA.mkdirs();
        new File(DATA, "securemote_ble.db").delete();
    }

    @After
    public void freshDatabase() {
        new File(DATA, "securemote_ble.db").delete();
    }
}
