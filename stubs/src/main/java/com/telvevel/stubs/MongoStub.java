/*
 * Stand-in for MongoDB (not part of this project): mongo-java-server in memory on 127.0.0.1:27017,
 * with the $where operator added (evaluated by Nashorn), loaded with the sample data in stubs/data.
 */
package com.telvevel.stubs;

import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.CursorRegistry;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryCollection;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.BsonJavaScript;
import de.bwaldvogel.mongo.bson.Document;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;

import net.sf.json.JSONObject;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

public class MongoStub {
    public static final String DATABASE = "scenario";
    public static final String[] COLLECTIONS = {"ScenarioInfo", "StateNew", "Entity"};

    private static final ScriptEngine JS = new NashornScriptEngineFactory().getScriptEngine();

    /** A collection that also understands {"$where": "js expression over this"}. */
    static class WhereCollection extends MemoryCollection {
        WhereCollection(MemoryDatabase database, String name, CollectionOptions options, CursorRegistry registry) {
            super(database, name, options, registry);
        }

        @Override
        protected boolean documentMatchesQuery(Document document, Document query) {
            Object where = query.get("$where");
            if (where == null) {
                return super.documentMatchesQuery(document, query);
            }
            Document rest = new Document(query);
            rest.remove("$where");
            String code = where instanceof BsonJavaScript ? ((BsonJavaScript) where).getCode() : where.toString();
            Map<String, Object> fields = new LinkedHashMap<>(document);
            // Unlike MongoDB, where this in $where is the whole document, _id is dropped here, so
            // this._id is undefined.
            fields.remove("_id");
            boolean matches;
            synchronized (JS) {
                try {
                    JS.put("doc", JSONObject.fromObject(fields).toString());
                    // MongoDB runs a $where given as a function, but here the code is only
                    // returned as an expression, so a function source gives a function object that
                    // !! makes true and every document matches.
                    matches = Boolean.TRUE.equals(JS.eval("!!(function(){ return " + code + "; }).call(JSON.parse(doc))"));
                } catch (Exception e) {
                    // A script error only leaves this document unmatched, where MongoDB fails the
                    // whole query.
                    matches = false;
                }
            }
            return matches && super.documentMatchesQuery(document, rest);
        }
    }

    static class WhereDatabase extends MemoryDatabase {
        private final CursorRegistry registry;

        WhereDatabase(String name, CursorRegistry registry) {
            super(name, registry);
            this.registry = registry;
        }

        @Override
        protected MemoryCollection openOrCreateCollection(String name, CollectionOptions options) {
            return new WhereCollection(this, name, options, registry);
        }
    }

    /** Starts the server and loads stubs/data/<collection>.json into each collection. */
    public static MongoServer start(String host, int port, Path dataDir) throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend() {
            @Override
            public MemoryDatabase openOrCreateDatabase(String name) {
                return new WhereDatabase(name, getCursorRegistry());
            }
        });
        server.bind(host, port);
        MongoClient client = new MongoClient(host, port);
        for (String collection : COLLECTIONS) {
            insert(client, collection, new String(Files.readAllBytes(dataDir.resolve(collection + ".json")), "UTF-8"));
        }
        client.close();
        return server;
    }

    @SuppressWarnings("unchecked")
    private static void insert(MongoClient client, String collection, String jsonArray) {
        for (Object doc : (List<Object>) JSON.parse(jsonArray)) {
            client.getDB(DATABASE).getCollection(collection).insert((DBObject) doc);
        }
    }

    /** Adds documents given as a JSON array to a collection, as an editor of the scenarios would. */
    public static void insert(String host, int port, String collection, String jsonArray) throws Exception {
        MongoClient client = new MongoClient(host, port);
        insert(client, collection, jsonArray);
        client.close();
    }
}
