/*
 * Starts the stand-ins of the servers that are not part of this project, once per JVM: MongoDB on
 * 127.0.0.1:27017 and the HTTP stand-ins on 127.0.0.1:10302 (sentence similarity, memory, functions).
 */
package com.telvevel.stubs;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * start brings up MongoStub and then the HTTP routes only on its first call in a JVM, guarded by
 * the synchronized started flag; later calls return at once.
 */
public class StandIns {
    public static final String HOST = "127.0.0.1";
    public static final int MONGO_PORT = 27017;
    public static final int HTTP_PORT = 10302;
    public static final Path DATA = Paths.get(System.getProperty("stubs.data", "stubs/data"));

    public static final MemoryServer MEMORY = new MemoryServer();
    public static StubHttpServer http;
    private static boolean started = false;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        MongoStub.start(HOST, MONGO_PORT, DATA);
        startHttp();
        started = true;
    }

    public static synchronized void startHttp() throws Exception {
        FunctionServers functions = new FunctionServers(DATA.resolve("functions.json"));
        http = new StubHttpServer()
                .route("/sentsim", new SentSimServer())
                .route("/rest/query/get", MEMORY.query())
                .route("/rest/cache/get", MEMORY.cache())
                .route("/rest/update", MEMORY.update())
                .route("/weather", functions.weather())
                .route("/image", functions.image())
                .route("/knowledge", functions.knowledge())
                .route("/horoscope/", functions.horoscope())
                .route("/find_photo", functions.recommend());
        http.start(HOST, HTTP_PORT);
    }
}
