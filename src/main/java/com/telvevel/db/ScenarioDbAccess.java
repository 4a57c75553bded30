/*
 * Loads scenario definitions (scenario properties, state-machine states, entry conditions, tags
 * and entities) from MongoDB collections and turns them into data objects through the shared
 * private parsers at the end of the class. Per-user runtime data is kept in Redis through a shared
 * Jedis pool, with every key built from a fixed prefix, a table name and the user ID, and expiring
 * after 604800 seconds (seven days). The pushUserStatus overloads and popUserStatus treat a user's
 * Actions list as a stack, and each push also appends the path to the UserLog list that
 * getUserLogs reads back. A separate MongoDB collection holds one document per user with an
 * ever-growing CompleteLogs array, written by writeCompleteUserLog and read by getUserPaths. The
 * constructor must run first, because it loads configuration and then opens both the Mongo client
 * and the pool; closeDbConnect releases both.
 */
package com.telvevel.db;

import com.telvevel.data.AttributeCondition;
import com.telvevel.data.AttributeResult;
import com.telvevel.data.EntryConditions;
import com.telvevel.data.FunctionalScenario;
import com.telvevel.data.ScenarioProperty;
import com.telvevel.data.ScenarioState;
import com.telvevel.data.UserLogs;
import com.telvevel.data.UserStatus;
import com.telvevel.module.ScenarioActor;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class ScenarioDbAccess {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScenarioDbAccess.class);

    /** Sceanrio Database Address **/
    private String address;

    /** Sceanrio Database Port **/
    private int port;

    /** Sceanrio Database **/
    private String database;

    /** Sceanrio state info Collection **/
    private String stateTable ="StateNew";

    /**
     * Collection holding one document per user, keyed by UserId, whose CompleteLogs array receives
     * every record built in writeCompleteUserLog.
     */
    private String completeLogTable ="CompleteUserLog";

    /**
     * Collection of scenario-level documents, read by getAllScenarioProperties and
     * getAllTagScenarioMap for properties, tags and application names.
     */
    private String scenarioInfoTable ="ScenarioInfo";

    /**
     * Collection of entity documents; getAllEntities inverts each document's Entries array into a
     * lookup map.
     */
    private String entityTable ="Entity";

    /** MongoDB client for connecting into Database. */
    private MongoClient mongoClient;

	/** Jedis connection pool for accessing the in-memory database */
	private static JedisPool jedisPool = null;
	/** The init address of Jedis*/
	private String jedisAddress;
	/**
	 * Every Redis key starts with this prefix, then the table name and the user ID, for example
	 * "EC:Scenario:UserAction:u1:Actions".
	 */
	private String jedisKeyPrefix = "EC:Scenario:";
	/** Jedis Table: User Log (Simple) */
    private String userLogTable = "UserLog";
    /** Jedis Table: User Log (Detail) */
    private String userActiveTable = "UserAction";

	/**
	 * Constructor of DBAccess
	 */
	public ScenarioDbAccess() {
        // Configuration comes from the file named by the module.conf system property if it is set,
        // otherwise from module.properties on the classpath.
        Properties properties = new Properties();
	    try {
	        String configPath = System.getProperty("module.conf", null);
	        if(configPath != null) {
	            try (FileInputStream in = new FileInputStream(configPath)) { properties.load(in); }
	        } else {
	            try (InputStream in = this.getClass().getResourceAsStream("/module.properties")) { properties.load(in); }
	        }
            // The four assignments run in order inside one try block, so a failure part-way (for
            // example a missing or non-numeric port) leaves the later fields unset while the
            // earlier ones keep their values.
            address  = properties.getProperty("SCENARIO_MONGO_DB_ADDRESS");
            port  = Integer.parseInt(properties.getProperty("SCENARIO_MONGO_DB_PORT"));
            database = properties.getProperty("SCENARIO_MONGO_DB_NAME");
            jedisAddress = properties.getProperty("SCENARIO_JEDIS_ADDRESS"); //Jedis Address init
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.info("Failed to Initialize ScenarioDbAccess!",e);
        }
		// Both connections are attempted even when loading the configuration failed, using
		// whatever field values were assigned before the failure.
		connectToMongoDB();
        initJedisPool(); //Jedis Init
	}

	/**
	 * When the host cannot be resolved the exception is only logged and mongoClient stays null, so
	 * every later Mongo access from this instance depends on this call having succeeded.
	 */
	public void connectToMongoDB(){
		try {
			mongoClient = new MongoClient(address, port);
		} catch (UnknownHostException e) {
			System.out.println("Fail to connect to database");
			LOGGER.info("Failed to Connect Database!");
			e.printStackTrace();
		}
	}

    /**
     * JedisPool Init
     */
    public void initJedisPool() {
        // Pool limits: at most 1000 connections in total and 10 idle, a borrow waits up to 200 ms,
        // and each borrowed connection is validated before use.
        final int MAX_ACTIVE = 1000;
        final int MAX_IDLE = 10;
        final int MAX_WAIT = 200;
        final boolean TEST_ON_BORROW = true;

        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(MAX_ACTIVE);
        config.setMaxIdle(MAX_IDLE);
        config.setMaxWaitMillis(MAX_WAIT);
        config.setTestOnBorrow(TEST_ON_BORROW);

        // jedisPool is static, so creating another instance replaces the pool seen by every
        // instance, and closing it from any instance affects all of them.
        jedisPool = new JedisPool(config, jedisAddress);

        // Borrows and immediately returns one connection only to check that Redis is reachable; on
        // failure the pool stays assigned and the method just logs and returns.
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.info("Init Jedis for ScenarioModule: FAILED. " + jedisAddress);
            return;
        } finally { // Ensure Jedis in pool has closed
            if(jedis != null) {
                jedis.close();
            }
        }
        LOGGER.info("Init Jedis for ScenarioModule: SUCCEEDED. " + jedisAddress);
    }

    /**
     * Close MongoDB DbConnection and the Jedis pool
     */
	public boolean closeDbConnect(){
		// Mongo is closed first, so if that close throws, the Jedis pool is left open and the
		// method reports false.
		try{
			mongoClient.close();
            jedisPool.close(); //Close Jedis
			return true;
		}
		catch(Exception e ) {
			return false;
		}
	}

    /**
     * Get scenario properties for all scenarios
     *
     * @return a map from scenario ID to scenario property
     *         null if failed to access database
     */
    public Map<Object, ScenarioProperty> getAllScenarioProperties() {
        // Keys are Integer scenario IDs taken from getInt, even though the map is declared with
        // Object keys, so callers must look up with Integer values.
        Map<Object, ScenarioProperty> scenarioProperties = new HashMap<>();
        DBCollection coll = mongoClient.getDB(database).getCollection(scenarioInfoTable);
        DBCursor cursor = coll.find();
        try {
            while (cursor.hasNext()) {
                // Parsing the result
                JSONObject spObj = JSONObject.fromObject(JSON.
                        serialize(cursor.next()));
                // A document that parses to a null JSON object aborts the whole scan and yields
                // null instead of a partial map.
                if (spObj.isNullObject()) {
                    return null;
                }
                ScenarioProperty sp = new ScenarioProperty();
                sp.application = spObj.getString("Application");
                sp.editor = spObj.getString("Editor");
                sp.scenarioName = spObj.getString("ScenarioName");
                // Only the exact string "Functional" maps to FUNCTIONAL; any other value,
                // including different case, becomes GENERAL.
                sp.scenarioType = spObj.getString("ScenarioType")
                        .equals("Functional") ? ScenarioProperty.ScenarioType.FUNCTIONAL :
                        ScenarioProperty.ScenarioType.GENERAL;
                sp.reusable = spObj.getBoolean("Reusable");
                sp.reEntryHourPeriod = spObj.getInt("Period");
                scenarioProperties.put(spObj.getInt("ScenarioId"), sp);
            }
            return scenarioProperties;
        } catch (Exception e) {
            if (ScenarioActor.debug) {
                System.out.println("Fail to query scenario property.");
            }
            return null;
        } finally {
            cursor.close();
        }
    }

	/**
	 * Query database and get corresponding state information
	 *
	 * @param scenarioId The ID of scenario
	 * @param stateId The ID of state (node in the state machine of scenario)
	 * @return the state information, null if not found
	 */
	public ScenarioState getStateInfo(int scenarioId, int stateId){
		// Looks up the single state document matching both IDs, then builds a ScenarioState from
		// its fields through the private parsers.
		DBCollection coll = mongoClient.getDB(database).getCollection(stateTable);
		BasicDBObject query = new BasicDBObject("ScenarioId", scenarioId).
						append("StateId", stateId);
		DBCursor cursor = coll.find(query);
		JSONObject state = null;
		try {
		    // Parsing the result
		    state = JSONObject.fromObject(JSON.serialize(cursor.one()));
		    // The isNullObject check covers a result that parses to a null JSON object, reported
		    // to the caller as not found.
		    if(state.isNullObject()) {
		        return null;
		    }
		} catch (Exception e) {
		    if (ScenarioActor.debug) {
		        System.out.println("No state data found.");
		    }
		    return null;
		} finally {
		    cursor.close();
		}
		// Parsing happens after the cursor is closed, using the JSON copy; list fields that are
		// absent or not arrays come back as empty lists from the helpers.
		ScenarioState scenarioState = new ScenarioState(scenarioId, stateId);
		scenarioState.setEnterAttributes(parseEnterAttributes(state.get("EntryConditions")));
		scenarioState.setConstraintAttributes(parseEnterAttributes(state.get("ConstraintAttribute")));
		scenarioState.setEnterStrings(parseMultiStrings(state.get("ShortEntryString")));
		scenarioState.setEnterEntryStrings(parseMultiStrings(state.get("LongEntryString")));
		scenarioState.setOutputAnswers(parseMultiStrings(state.get("OutputAnswer")));
		scenarioState.setCollectAttributes(parseMultiStrings(state.get("CollectAttributes")));
		scenarioState.setBackfill(parseMultiStrings(state.get("Backfill")));
		scenarioState.setPreviousStateIds(this.parseStates(state.get("PreviousState")));
		scenarioState.setNextStateIds(this.parseStates(state.get("NextState")));
		// DefaultNextState is read with getInt outside the try block, so this field must be
		// present and numeric or the exception reaches the caller.
		scenarioState.setDefaultState(state.getInt("DefaultNextState"));
		scenarioState.setDirectNextStateIds(this.parseStates(state.get("DirectNextState")));
		scenarioState.setFunctionalScenario(parseFunctionalScenario(state.getJSONObject("FunctionalScenario")));
		scenarioState.setButtonOptions(parseMultiStrings(state.get("ButtonOptions")));
		return scenarioState;
	}

	/**
	 * Get All Entry Conditions from the Database based on set 'ScenarioId' and 'StateId'
	 * @return List<EntryConditions>
	 */
	public ArrayList<EntryConditions> getAllEntryConditions() {
		// Scans every state document in the collection; only states with at least one
		// LongEntryString entry are kept in the result.
		DBCollection coll = mongoClient.getDB(database).getCollection(stateTable);
		ArrayList<EntryConditions> results = new ArrayList<EntryConditions>();
		DBCursor cursor = coll.find();
		System.out.println("# All states: " + cursor.count());
		try {
			while(cursor.hasNext()) {
				String jsonString = JSON.serialize(cursor.next());
				JSONObject state = JSONObject.fromObject(jsonString);

				EntryConditions cond = new EntryConditions();
				cond.scenarioId = state.getInt("ScenarioId");
				cond.stateId = state.getInt("StateId");
				cond.enterEntryStrings = parseMultiStrings(state.get("LongEntryString"));
				cond.enterAttributes = this.parseEnterAttributes(state.get("EntryConditions"));
				cond.collectAttributes = parseMultiStrings(state.get("CollectAttributes"));
				cond.constraintAttributes = parseEnterAttributes(state.get("ConstraintAttribute"));
				// States without long entry strings are dropped here on the client side, whereas
				// getAllEntryConditionsMap filters them on the server.
				if(!cond.enterEntryStrings.isEmpty()) {
					results.add(cond);
				}
			}
		} catch (Exception e) {
			// The first failing document ends the scan, and the conditions collected so far are
			// returned.
			System.out.println("Fail to get all entry conditions" + e.toString());
			return results;
		} finally {
			cursor.close();
		}
		return results;
	}

	/**
	 * Groups entry conditions by scenario ID: each scenario ID maps to the list of its states that
	 * carry long entry strings.
	 */
	public Map<Integer, ArrayList<EntryConditions>> getAllEntryConditionsMap() {
		Map<Integer, ArrayList<EntryConditions>> results =
				new HashMap<Integer, ArrayList<EntryConditions>>();

		DBCollection coll = mongoClient.getDB(database).getCollection(stateTable);
		// The $where clause runs a JavaScript expression on the server, so only documents whose
		// LongEntryString has a positive length are returned.
		BasicDBObject query =
				new BasicDBObject("$where", "this.LongEntryString.length>0");

		DBCursor cursor = coll.find(query);
		System.out.println(cursor.count());
		while (cursor.hasNext()) {
			// The try wraps a single document, so a malformed state is logged and skipped while
			// the scan continues.
			try {
				String jsonString = JSON.serialize(cursor.next());
				JSONObject state = JSONObject.fromObject(jsonString);

				EntryConditions cond = new EntryConditions();
				cond.scenarioId = state.getInt("ScenarioId");
				cond.stateId = state.getInt("StateId");
				cond.enterEntryStrings = parseMultiStrings(state.get("LongEntryString"));
				cond.enterAttributes = parseEnterAttributes(state.get("EntryConditions"));
				cond.collectAttributes = parseMultiStrings(state.get("CollectAttributes"));
				cond.constraintAttributes = parseEnterAttributes(state.get("ConstraintAttribute"));
				// A list is created the first time a scenario ID is seen; later states of the same
				// scenario are appended to it, for example states 1 and 4 of scenario 7 give 7 ->
				// [cond1, cond4].
				if(!cond.enterEntryStrings.isEmpty() && !results.containsKey(cond.scenarioId)) {
					results.put(cond.scenarioId, new ArrayList<EntryConditions>());
				}
				results.get(cond.scenarioId).add(cond);
			}  catch (Exception e) {
				System.out.println("Fail to get all entry conditions" + e.toString());
			}
		}
		cursor.close();
		return results;
	}

	/**
	 * Builds one index from both tags and lowercased application names to scenario IDs; for
	 * example scenario 3 with tags ["a","b"] and application "Shop" gives a -> [3], b -> [3], shop
	 * -> [3].
	 */
	public Map<String, ArrayList<Integer>> getAllTagScenarioMap() {
		DBCollection coll = mongoClient.getDB(database).getCollection(scenarioInfoTable);
		Map<String, ArrayList<Integer>> results =
				new HashMap<String, ArrayList<Integer>>();

		DBCursor cursor = coll.find();
		while (cursor.hasNext()) {
			try {
				String jsonString = JSON.serialize(cursor.next());
				JSONObject state = JSONObject.fromObject(jsonString);
				Integer scenarioId = state.getInt("ScenarioId");
				ArrayList<String> tags = new ArrayList<String>();
				// If the Tags field cannot be parsed, the scenario is still indexed under its
				// application name with an empty tag list.
				try {
					tags = parseMultiStrings(state.get("Tags"));
				} catch(Exception e) {}
				// Application names share the key space with tags, so a tag spelled like a
				// lowercased application name merges both ID lists, and a tag repeated within a
				// scenario adds its ID twice.
				String application = state.getString("Application").toLowerCase();
				for(int i = 0; i < tags.size(); i++){
					if(!results.containsKey(tags.get(i))) {
						results.put(tags.get(i), new ArrayList<Integer>());
					}
					results.get(tags.get(i)).add(scenarioId);
				}
				if(!results.containsKey(application)) {
					results.put(application, new ArrayList<Integer>());
				}
				results.get(application).add(scenarioId);
			}  catch (Exception e) {
				System.out.println("Fail to get all tag scenarios" + e.toString());
			}
		}
		cursor.close();
		return results;
	}

	/**
	 * Runs one query per state ID; the result follows the order of stateIds, but a state that
	 * fails to load is logged and left out, so the list can be shorter than the input.
	 */
	public ArrayList<EntryConditions> getEntryConditions(int scenarioId,
												  ArrayList<Integer> stateIds) {
		DBCollection coll = mongoClient.getDB(database).getCollection(stateTable);
		ArrayList<EntryConditions> results = new ArrayList<EntryConditions>();
		for(int i = 0; i < stateIds.size(); i ++) {
			BasicDBObject query = new BasicDBObject("ScenarioId", scenarioId).
					append("StateId", stateIds.get(i));
			DBCursor cursor = coll.find(query);
			try {
				// Parsing the result
				JSONObject state = JSONObject.fromObject(JSON.serialize(cursor.one()));
				EntryConditions cond = new EntryConditions();
				cond.scenarioId = state.getInt("ScenarioId");
				cond.stateId = state.getInt("StateId");
				cond.enterEntryStrings = parseMultiStrings(state.get("LongEntryString"));
				cond.enterAttributes = this.parseEnterAttributes(state.get("EntryConditions"));
				// Unlike the bulk loaders, this method also fills the short entry strings.
				cond.enterStrings = parseMultiStrings(state.get("ShortEntryString"));
				cond.collectAttributes = parseMultiStrings(state.get("CollectAttributes"));
				cond.constraintAttributes = parseEnterAttributes(state.get("ConstraintAttribute"));
				results.add(cond);
			} catch (Exception e) {
				System.out.println("Fail to get all tag scenarios" + e.toString());
			}
		}
		return results;
	}

	/**
	 * Inverts entity documents into a map from each entry string to every entity that lists it;
	 * for example {EntityName:"color", EntityValue:"red", Entries:["red","crimson"]} adds
	 * AttributeResult(color, red, entry) under both "red" and "crimson".
	 */
	public Map<String, ArrayList<AttributeResult>> getAllEntities() {
		Map<String, ArrayList<AttributeResult>> entityMap =
		        new HashMap<String, ArrayList<AttributeResult>>();
        DBCollection coll = mongoClient.getDB(database).
                getCollection(entityTable);
        DBCursor cursor = coll.find();
        try {
            while (cursor.hasNext()) {
                // Parsing the result
                JSONObject jsonObj = JSONObject.fromObject(JSON.
                        serialize(cursor.next()));
                // A document that parses to a null JSON object returns null for the whole call,
                // discarding entries already collected.
                if (jsonObj.isNullObject()) {
                    return null;
                }
                String entityName = jsonObj.getString("EntityName");
                String entityValue = jsonObj.getString("EntityValue");
                JSONArray entries = jsonObj.getJSONArray("Entries");
                for (Object entryObj : entries) {
                    // Entries must be strings; any other element type makes the cast fail, and the
                    // outer catch then returns null.
                    String entry = (String)entryObj;
                    ArrayList<AttributeResult> entityInfoList =
                            entityMap.get(entry);
                    if (entityInfoList == null) {
                        entityInfoList = new ArrayList<AttributeResult>();
                        entityMap.put(entry, entityInfoList);
                    }
                    entityInfoList.add(new AttributeResult(entityName,
                            entityValue, entry));
                }
            }
            return entityMap;
        } catch (Exception e) {
            if (ScenarioActor.debug) {
                System.out.println("Fail to query scenario entity.");
            }
            return null;
        } finally {
            cursor.close();
        }
	}

    /**
     * Copies the list element by element into a BasicDBList for storage in a Mongo document; a
     * null list gives an empty BasicDBList.
     */
    public <T> BasicDBList toDBObjectList(ArrayList<T> intList) {
        BasicDBList dbObjList = new BasicDBList();
        if (intList != null) {
            for (T elem : intList) {
                dbObjList.add(elem);
            }
        }
        return dbObjList;
    }

	/**
	 * Appends one record to the user's CompleteLogs array, marking it as ScenarioChat for
	 * scenarioId >= 0 and otherwise as BeforeScenarioChat or AfterScenarioChat depending on the
	 * previous record.
	 */
	public void writeCompleteUserLog(String userId, String userInput,
	        String rewriteUserInput, String answer, String matchQuestion,
	        int scenarioId, int stateId, ArrayList<String> pathRecord,
	        ArrayList<Integer> nextStates, long processingTime) {
	    final String USER_ID_FIELD_NAME = "UserId";
	    final String LOG_ARRAY_FIELD_NAME = "CompleteLogs";
	    final String CONDITION_FIELD_NAME = "Condition";
        final String COND_BEFORE = "BeforeScenarioChat";
        final String COND_SCENARIO = "ScenarioChat";
        final String COND_AFTER = "AfterScenarioChat";

	    // A negative scenario ID means the turn happened outside any scenario.
	    String condition = (scenarioId < 0) ? COND_BEFORE : COND_SCENARIO;

        // Build a new user history record
	    BasicDBObject record = new BasicDBObject();
	    record.put(CONDITION_FIELD_NAME, condition);
        // Both the raw and the rewritten input are stored in one field, joined by " | ".
        record.put("UserInput", userInput + " | " + rewriteUserInput);
        record.put("Answer", answer);
        record.put("MatchQuestion", matchQuestion);
        record.put("ScenarioId", scenarioId);
        record.put("StateId", stateId);
        record.put("PathRecord", toDBObjectList(pathRecord));
	    record.put("NextStates", toDBObjectList(nextStates));
        record.put("ProcessingTime", processingTime);
        record.put("Timestamp", (new Timestamp(new Date().getTime())).getTime());

        // Specify the collection and setup the new record
	    DBCollection coll = mongoClient.getDB(database).
	            getCollection(completeLogTable);
	    BasicDBObject searchQuery = new BasicDBObject(USER_ID_FIELD_NAME,
	            userId);
	    DBCursor cursor = coll.find(searchQuery);
	    // A user without a document gets one created, with the record as the only array element;
	    // no earlier record is consulted in that case.
	    if (cursor.count() == 0) {
	        // The new user has not existed in the whole DB
	        List<BasicDBObject> logRecords = new ArrayList<BasicDBObject>();
	        logRecords.add(record);
	        BasicDBObject user = new BasicDBObject();
	        user.put(USER_ID_FIELD_NAME, userId);
	        user.put(LOG_ARRAY_FIELD_NAME, logRecords);
	        coll.insert(user);
	    } else {
	        // The user has existed in the DB
	        if (!condition.equals(COND_SCENARIO)) {
	            // Get the last record
	            final BasicDBObject lastRecProjection = new BasicDBObject(
	                    LOG_ARRAY_FIELD_NAME,
	                    new BasicDBObject("$slice", -1));
	            // The $slice -1 projection fetches only the last element of CompleteLogs, which is
	            // read as index 0 below.
	            cursor = coll.find(searchQuery, lastRecProjection);

	            JSONObject lastRec = JSONObject.fromObject(JSON.
	                    serialize(cursor.one()));
	            String lastCondition = lastRec.getJSONArray(LOG_ARRAY_FIELD_NAME).
	                    getJSONObject(0).getString(CONDITION_FIELD_NAME);
	            // A non-scenario turn right after a scenario turn is relabelled AfterScenarioChat;
	            // for example [..., ScenarioChat] plus a new turn gives [..., ScenarioChat,
	            // AfterScenarioChat].
	            if (lastCondition.equals(COND_SCENARIO)) {
	                // The previous log is a scenario chat log, so modify the
	                // record before insertion
	                record.remove(CONDITION_FIELD_NAME);
	                record.put(CONDITION_FIELD_NAME, COND_AFTER);
	            } else if (!lastCondition.equals(COND_AFTER) &&
	                    condition.equals(COND_BEFORE)) {
	                // Then remove the last log
	                BasicDBObject objToPop = new BasicDBObject(LOG_ARRAY_FIELD_NAME, 1);
	                // When the last record is a BeforeScenarioChat, $pop with 1 removes it, so
	                // consecutive turns outside a scenario keep only the newest; [Before(a)] plus
	                // Before(b) becomes [Before(b)]. A record after an AfterScenarioChat is pushed
	                // without popping.
	                DBObject popQuery = new BasicDBObject("$pop", objToPop);
	                coll.update(searchQuery, popQuery);
	            }
	        }
	        // $push appends the record at the end of the existing array, after any relabelling or
	        // pop above.
	        DBObject objToPush = new BasicDBObject();
	        objToPush.put(LOG_ARRAY_FIELD_NAME, record);
	        DBObject pushQuery = new BasicDBObject("$push", objToPush);
	        coll.update(searchQuery, pushQuery);
	    }
        cursor.close();
	}

    /**
     * Push user status
     *
     * @param userId    user id
     * @param scenarioId    scenario id
     * @param stateIds  path
     * @param backfillCounter   backfill counter
     * @param interruptCounter   interrupt counter
     * @return false if the Jedis accessing has error, true otherwise
     */
    public boolean pushUserStatus(String userId, int scenarioId,
                                  ArrayList<Integer> stateIds, int backfillCounter,
                                  int interruptCounter) {
        // Transform user status to JSONObject String
        JSONObject log = new JSONObject();
        log.put("ScenarioId", scenarioId);
        // The last element of stateIds is taken as the current state; an empty list throws here,
        // outside the try block, so the exception reaches the caller rather than returning false.
        log.put("StateId", stateIds.get(stateIds.size() - 1));
        log.put("Type", "general");
        log.put("BackfillCounter", backfillCounter);

        // Jedis Cache Save
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            String jedisKey = jedisKeyPrefix + userActiveTable + ":" + userId;
            // The InterruptCounter key is written only when exists() on the base key without a
            // suffix returns false; the Timestamp key is rewritten on every push.
            Boolean hasPushed = jedis.exists(jedisKey);
            // 604800 seconds is seven days; setex and expire apply it to each key separately, so
            // every push extends the life of the Actions list.
            int expireSec = 604800;
            if(!hasPushed) {
                jedis.setex(jedisKey + ":InterruptCounter", expireSec, Integer.toString(interruptCounter));
            }
            jedis.setex(jedisKey + ":Timestamp", expireSec, (new Timestamp(new Date().getTime())).toString());
            // rpush appends to the right end, and popUserStatus takes from the same end with rpop,
            // so the newest pushed status is read first.
            jedis.rpush(jedisKey + ":Actions", log.toString());
            jedis.expire(jedisKey + ":Actions", expireSec);
            // Save to UserLogs Jedis
            saveToUserLogs(userId, scenarioId, stateIds, "general");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally { // Ensure Jedis in pool has closed
            if(jedis != null) {
                jedis.close();
            }
        }
        return true;
    }

    /**
     * Push user status
     *
     * @param userId    user id
     * @param scenarioId    scenario id
     * @param stateIds  path
     * @param backfillCounter   backfill counter
     * @param interruptCounter   interrupt counter
     * @return false if the Jedis accessing has error, true otherwise
     */
    public boolean pushUserStatus(String userId, int scenarioId,
                                  ArrayList<Integer> stateIds, int backfillCounter,
                                  int interruptCounter,
                                  Map<String, List<AttributeResult>> variables,
                                  int lifespan) {
        // Transform user status to JSONObject String
        JSONObject log = new JSONObject();
        // Same flow as the general overload, but the entry is typed "functional" and also carries
        // the lifespan and the variables map, which popUserStatus converts back into
        // AttributeResult lists.
        log.put("ScenarioId", scenarioId);
        log.put("StateId", stateIds.get(stateIds.size() - 1));
        log.put("Type", "functional");
        log.put("BackfillCounter", backfillCounter);
        log.put("Lifespan", lifespan);
        // The variables map is serialized as a JSON object of arrays; popUserStatus expects
        // exactly this shape when reading it back.
        log.put("Variables", JSONObject.fromObject(variables));

        // Jedis Cache Save
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            String jedisKey = jedisKeyPrefix + userActiveTable + ":" + userId;
            // As in the other overload, the first-time check looks at the base key, and the path
            // is also appended to the UserLog list through saveToUserLogs.
            Boolean hasPushed = jedis.exists(jedisKey);
            int expireSec = 604800;
            if(!hasPushed) {
                jedis.setex(jedisKey + ":InterruptCounter", expireSec, Integer.toString(interruptCounter));
            }
            jedis.setex(jedisKey + ":Timestamp", expireSec, (new Timestamp(new Date().getTime())).toString());
            jedis.rpush(jedisKey + ":Actions", log.toString());
            jedis.expire(jedisKey + ":Actions", expireSec);
            // Save to UserLogs Jedis
            saveToUserLogs(userId, scenarioId, stateIds, "functional");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally { // Ensure Jedis in pool has closed
            if(jedis != null) {
                jedis.close();
            }
        }
        return true;
    }

	/**
	 * Pop user status
	 *
	 * @param userId user id used to identify user
	 * @return the information of user's latest scenario activity
	 */
    public UserStatus popUserStatus(String userId) {
        // Removes and decodes the user's newest status entry, reloads the matching state from
        // Mongo, and attaches the entry conditions of that state's next states; both not-found and
        // any error produce an empty UserStatus.
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            String jedisKey = jedisKeyPrefix + userActiveTable + ":" + userId;
            // Jedis Cache Query
            Boolean hasHistoryAct = jedis.exists(jedisKey + ":Actions");
            // Missing Actions key means the user has no pending status; the same empty UserStatus
            // is returned as on errors, so callers cannot tell the two apart.
            if(!hasHistoryAct) {
                return new UserStatus();     // Not Found
            }
            // List Pop
            String logJsonStr = jedis.rpop(jedisKey + ":Actions");
            // Renew expire time
            jedis.expire(jedisKey + ":Actions", 604800);
            // Parse to JSONObject
            JSONObject activeState = JSONObject.fromObject(logJsonStr);
            // Parse to UserStatus
            ScenarioState ss = getStateInfo(activeState.getInt("ScenarioId"), activeState.getInt("StateId"));
            // General entries have no Lifespan field, so the value stays 0 for them.
            int lifespan = 0;
            try {
                lifespan = activeState.getInt("Lifespan");
            } catch(JSONException e) {}
            // Variables exist only on functional entries; when absent the map stays empty rather
            // than null.
            JSONObject object = null;
            try {
                object = (JSONObject)activeState.get("Variables");
            } catch(Exception e) {}
            Map<String, List<AttributeResult>> variables =
                    new HashMap<String, List<AttributeResult>>();
            if(object != null) {
                // Each JSON array under a variable name is converted element by element into
                // AttributeResult beans, restoring the shape written by the functional
                // pushUserStatus.
                for(Map.Entry<String, List<JSONObject>> entry :
                        ((Map<String, List<JSONObject>>)object).
                                entrySet()){
                    List<AttributeResult> values = new
                            ArrayList<AttributeResult>();
                    for(JSONObject obj: entry.getValue()) {
                        values.add((AttributeResult)
                                JSONObject.toBean(obj, AttributeResult.class));
                    }
                    variables.put(entry.getKey(), values);
                }
            }
            // Search Additional Information (Jedis)
            int interruptCounter = Integer.parseInt(jedis.get(jedisKey + ":InterruptCounter"));
            // The Timestamp key holds Timestamp.toString() output, which Timestamp.valueOf parses
            // back into epoch milliseconds; a missing or expired key makes the parse fail and the
            // method return an empty UserStatus.
            long timestamp = Timestamp.valueOf(jedis.get(jedisKey + ":Timestamp")).getTime();
            // Entry conditions are loaded for the next states of the popped state, so the caller
            // gets candidate transitions together with the status.
            return new UserStatus(ss, activeState.getInt("BackfillCounter"),
                    interruptCounter, lifespan, timestamp, variables,
                    getEntryConditions(ss.getScenarioId(), ss.getNextStateIds()));
        } catch (Exception e) {
            e.printStackTrace();
            return new UserStatus();     // Server side error
        } finally { // Ensure Jedis in pool has closed
            if(jedis != null) {
                jedis.close();
            }
        }
    }

    public void saveToUserLogs(String userId, int scenarioId,
                                ArrayList<Integer> stateIds, String scenarioType) {
        Jedis jedis = null;
        try {
            // Appends one log entry per state in stateIds to the user's UserLog list, walking the
            // path from last to first; for example [1, 4, 7] is pushed as 7, 4, 1.
            jedis = jedisPool.getResource();
            String jedisKey = jedisKeyPrefix + userLogTable + ":" + userId;
            // Jedis Cache Save
            for(int i = stateIds.size() - 1; i >= 0; i--) {
                // Transform user status to JSONObject String
                JSONObject log = new JSONObject();
                log.put("ScenarioId", scenarioId);
                log.put("StateId", stateIds.get(i));
                log.put("Type", scenarioType);
                log.put("Timestamp", (new Timestamp(new Date().getTime())).getTime());
                LOGGER.info("save to jedis: [" + jedisKey + "] " + log.toString());
                jedis.rpush(jedisKey, log.toString());
            }
            // The expiry is reset after all pushes, so the whole list lives seven days from the
            // latest save.
            jedis.expire(jedisKey, 604800);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally { // Ensure Jedis in pool has closed
            if(jedis != null) {
                jedis.close();
            }
        }
    }

    /**
     * Get User Logs (From Jedis)
     *
     * @param userId user id used to identify user
     * @return the log information (interaction between user and Bot) of user and scenario
     */
    public ArrayList<UserLogs> getUserLogs(String userId) {
        // Jedis Cache Query
        Jedis jedis = null;
        // Reads the full UserLog list with lrange 0..-1 in stored order; a Redis failure returns
        // null, while an empty or missing list yields an empty result.
        List<String> logs;
        try {
            jedis = jedisPool.getResource();
            String jedisKey = jedisKeyPrefix + userLogTable + ":" + userId;
            LOGGER.info("get from jedis: [" + jedisKey + "]");
            logs = jedis.lrange(jedisKey, 0, -1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally { // Ensure Jedis in pool has closed
            if(jedis != null) {
                jedis.close();
            }
        }

        // From the logs to UserLogs list
        ArrayList<UserLogs> result = new ArrayList<UserLogs>();
        // Parsing happens after the connection is returned to the pool, and a malformed entry
        // throws here to the caller instead of being skipped.
        for(String logJsonStr: logs) {
            JSONObject json = JSONObject.fromObject(logJsonStr);
            UserLogs log = new UserLogs(json.getInt("ScenarioId"),
                    json.getInt("StateId"), json.getString("Type"),
                    json.getLong("Timestamp"));
            result.add(log);
        }
        return result;
    }

    /**
     * Remove user log for the specific user ID.
     *
     * @param userId user id used to identify user
     * @return false if the DB accessing has error, true otherwise
     */
    public boolean removeUserLog(String userId) {
        // Jedis Cache Query
        Jedis jedis = null;
        // Deletes only the UserLog list; the UserAction keys are removed separately by
        // removeUserRecordState.
        try {
            jedis = jedisPool.getResource();
            String jedisKey = jedisKeyPrefix + userLogTable + ":" + userId;
            LOGGER.info("remove from jedis: [" + jedisKey + "]");
            jedis.del(jedisKey);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally { // Ensure Jedis in pool has closed
            if(jedis != null) {
                jedis.close();
            }
        }
        return true;
    }

    /**
     * Remove the complete user history (path) for the specific user ID.
     *
     * @param userId user id used to identify user
     * @return false if the DB accessing has error, true otherwise
     */
    public boolean removeUserPaths(String userId) {
        // Deletes every document for this user from the complete log collection, which also resets
        // the condition tracking in writeCompleteUserLog.
        DBCollection coll = mongoClient.getDB(database).
                getCollection(completeLogTable);
        try {
            BasicDBObject query = new BasicDBObject(
                    "UserId", userId);
            coll.remove(query);
            return true;
        } catch (Exception e) {
            if (ScenarioActor.debug) {
                System.out.println("No user path data found.");
            }
            return false;
        }
    }

    /**
     * Get User Logs
     *
     * @param userId user id used to identify user
     * @return user history for the specific user
     */
    public Map<Integer, Long> getUserPaths(String userId) {
        // Returns, for each scenario the user chatted in, the newest ScenarioChat timestamp;
        // returns null when the user has no document or a record fails to parse.
        Map<Integer, Long> userPaths = new HashMap<Integer, Long>();
        DBCollection coll = mongoClient.getDB(database).
                getCollection(completeLogTable);
        BasicDBObject query = new BasicDBObject(
                "UserId", userId);
        DBCursor cursor = coll.find(query);
        JSONObject userPathsObj = null;
        try {
            // Parsing the result
            userPathsObj = JSONObject.fromObject(JSON.
                    serialize(cursor.one()));
            if (userPathsObj.isNullObject()) {
                return null;
            }
            // The user's complete logs are categorized into three categories:
            // 1. the logs before entering any scenario (condition=BeforeScenarioChat)
            // 2. the logs while chatting to some scenario (condition=ScenarioChat)
            // 3. end part of a scenario (condition=AfterScenarioChat)
            // Only the second part is used: keep the latest timestamp per scenario ID
            for (Object pathObj : userPathsObj.getJSONArray("CompleteLogs")) {
                JSONObject jsonPathObj = (JSONObject) pathObj;
                if (jsonPathObj.getString("Condition").equals("ScenarioChat")) {
                    // A record replaces the stored value only when its timestamp is strictly
                    // larger; for example scenario 5 logged at 100 then at 300 ends as 5 -> 300,
                    // and an equal timestamp keeps the first.
                    if (!userPaths.containsKey(jsonPathObj.getInt("ScenarioId"))
                            ||(userPaths.containsKey(jsonPathObj.getInt("ScenarioId"))
                            && jsonPathObj.getLong("Timestamp") >
                            userPaths.get(jsonPathObj.getInt("ScenarioId")))) {
                        userPaths.put(jsonPathObj.getInt("ScenarioId"),
                                jsonPathObj.getLong("Timestamp"));
                    }
                }
            }
        } catch (Exception e) {
            if (ScenarioActor.debug) {
                System.out.println("No user path data found.");
            }
            return null;
        } finally {
            cursor.close();
        }
        return userPaths;
    }

	/**
	 * Update the remaining back fill counter of specific user status
	 *
	 * @param userId user id used to identify user
	 * @param backfillCounter the remaining back fill counter
	 */
	@Deprecated
	public void updateBackfill(String userId, int backfillCounter) {
	    // Kept only for callers; it stores nothing and just logs.
	    LOGGER.info("[ScenarioDbAccess] UpdateBackfill Done");
	}

	/**
	 * Record current scenario ID to the database
	 *
	 * @param userId The unique ID of user
	 * @param scenarioId The unique ID of scenario
	 * @return always true
	 */
	@Deprecated
	public boolean recordUserState(String userId, int scenarioId,
	        int stateId, int bfCount) {
        // Kept only for callers; it stores nothing and returns true regardless of its arguments.
        LOGGER.info("[ScenarioDbAccess] recordUserState Done");
        return true;
    }

    /**
     * Remove record for the specific user ID.
     *
     * @param userId user id used to identify user
     * @return false if the Jedis accessing has error, true otherwise
     */
   public boolean removeUserRecordState(String userId) {
        // Remove Jedis Cache Key
        Jedis jedis = null;
        // Removes every key under this user's UserAction prefix, which clears the stack read by
        // popUserStatus.
        try {
            jedis = jedisPool.getResource();
            // This local variable shadows the field of the same name, hence the explicit this. to
            // reach the configured prefix.
            String jedisKeyPrefix = this.jedisKeyPrefix + userActiveTable + ":" + userId;
            // KEYS with a trailing :* matches every key under this user, so the
            // :InterruptCounter, :Timestamp and :Actions keys are all removed in one pass.
            for(String jedisKey: jedis.keys(jedisKeyPrefix + ":*")) {
                LOGGER.info("remove from jedis: [" + jedisKey + "]");
                jedis.del(jedisKey);
            }
        } catch (Exception e) {
            return false;
        } finally { // Ensure Jedis in pool has closed
            if(jedis != null) {
                jedis.close();
            }
        }
       return true;
   }

	/**
	 * Converts a JSON array into a list of strings; a missing field, null or any non-array value
	 * gives an empty list, which callers rely on instead of null checks.
	 */
	private ArrayList<String> parseMultiStrings(Object multiStrings) {
		ArrayList<String> results = new ArrayList<String>();
		if(multiStrings instanceof JSONArray) {
			JSONArray multiStringsJsonArray = (JSONArray)multiStrings;
			for(int i = 0; i < multiStringsJsonArray.size(); i++) {
				results.add(multiStringsJsonArray.getString(i));
			}
		}
		return results;
	}

	/**
	 * Converts a JSON array of state IDs; an element that cannot be read as an int becomes -1, so
	 * positions stay aligned, for example [2, "x", 5] gives [2, -1, 5]. A non-array value gives an
	 * empty list.
	 */
	private ArrayList<Integer> parseStates(Object nState) {
		ArrayList<Integer> results = new ArrayList<Integer>();
		if(nState instanceof JSONArray) {
			JSONArray nStateJsonArray = (JSONArray)nState;
			for(int i = 0; i < nStateJsonArray.size(); i++) {
				try {
					results.add(nStateJsonArray.getInt(i));
				} catch (Exception ex) {
					results.add(-1);
				}
			}

		}
		return results;		
	}

	/**
	 * Keeps the nested structure: the outer array becomes a list of groups and each inner array a
	 * list of attribute conditions; a non-array value gives an empty list.
	 */
	private ArrayList<ArrayList<AttributeCondition>> parseEnterAttributes(Object entryConditions) {
		ArrayList<ArrayList<AttributeCondition>> results = new ArrayList<ArrayList<AttributeCondition>>();
		if(entryConditions instanceof JSONArray) {
			JSONArray entryConditionsJsonArray = (JSONArray)entryConditions;
			for(int i = 0; i < entryConditionsJsonArray.size(); i++) {
				ArrayList<AttributeCondition> subEntryConditions = new ArrayList<AttributeCondition>();
				// Each inner element must itself be an array of objects; otherwise the exception
				// propagates to the calling loader.
				for(int j = 0; j < entryConditionsJsonArray.getJSONArray(i).size(); j++) {
					JSONObject subattr = entryConditionsJsonArray.getJSONArray(i).getJSONObject(j);
					subEntryConditions.add(transToAttributeCondition(subattr));
				}
				results.add(subEntryConditions);
			}
		}
		return results;
	}

	/**
	 * Returns null when the object is null or lacks any of the three integer fields, so a state
	 * without a functional scenario still loads.
	 */
	private FunctionalScenario parseFunctionalScenario(JSONObject functionalScenario) {
		try {
			return new FunctionalScenario(functionalScenario.getInt("ScenarioId"),
					functionalScenario.getInt("StateId"), functionalScenario.getInt("LifeSpan"));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Infers the comparison type from the text of "value" and maps "operator" onto a compare
	 * method.
	 */
	private AttributeCondition transToAttributeCondition(JSONObject attr) {
		AttributeCondition result = new AttributeCondition(attr.getString("key"));
		// Only unsigned digit strings count as numeric: "42" becomes Double 42.0, while "3.5" or
		// "-1" fall through to the String branch.
		if(attr.getString("value").matches("\\d+")) {
			result.setCompareType(AttributeCondition.CompareType.Double);
			result.setValue(Double.parseDouble(attr.getString("value")));
		}else if(attr.getString("value").equals("false")||attr.getString("value").equals("true")||attr.getString("value").equals("null")){
			result.setCompareType(AttributeCondition.CompareType.NoType);
			// "true" and "false" are stored as booleans and "null" as a null value, all with the
			// NoType compare type.
			switch (attr.getString("value")){
				case "false":
				case "true":
					result.setValue(attr.getBoolean("value"));
					break;
				case "null":
					result.setValue(null);
					break;
			}
		}else {
			result.setValue(attr.getString("value"));
			result.setCompareType(AttributeCondition.CompareType.String);
		}
		// Only =, !=, > and < are recognised; any other operator leaves the compare method unset.
		switch (attr.getString("operator")){
			case "=":result.setCompareMethod(AttributeCondition.CompareMethod.Equal);break;
			case "!=":result.setCompareMethod(AttributeCondition.CompareMethod.NotEqual);break;
			case ">":result.setCompareMethod(AttributeCondition.CompareMethod.Larger);break;
			case "<":result.setCompareMethod(AttributeCondition.CompareMethod.Smaller);break;
		}
		return result;
	} 
}
