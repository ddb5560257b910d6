/*
 * Holds the stub server of the current test and resets the app's singletons and type lists, so
 * each test starts like a fresh install.
 */
package com.solvimex.cwdb;

import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.global.TokenManager;
import com.solvimex.cwdb.global.TypeListManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

import stubserver.StubServer;

/** The backend stand-in of the running test, and the app's singletons cleared for a new start. */
public class Backend {

    public static StubServer server;

    public static void start() throws Exception {
        server = StubServer.start(0);
        System.setProperty("cwdb.server", server.root());
        // Nulling these fields makes the next getInstance build a new object, and empty type lists
        // let startApp wait for freshly fetched ones.
        clear(TokenManager.class, "INSTANCE");
        clear(LanguageManager.class, "INSTANCE");
        TypeListManager.writerTypeList = new ArrayList<>();
        TypeListManager.bookTypeList = new ArrayList<>();
    }

    public static void stop() {
        server.stop();
        System.clearProperty("cwdb.server");
    }

    static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
