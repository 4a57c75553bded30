/*
 * Wraps the HTTP calls to the memory services: one endpoint extracts relation/entity attributes
 * from user input, a query endpoint returns scenario and general user profiles, an update endpoint
 * writes, deletes and queries profile relations, and a cache endpoint returns the last dialog
 * turn. The constructor reads the service URLs from a properties file and loads
 * userProfileKey.txt, whose multi-value keys and default values shape updateUserProfile and
 * getUserProfileResult. Each call opens a fresh HttpURLConnection, reads the whole body through
 * readInputStream, disconnects, and then parses JSON with json-lib. Network and parse errors are
 * printed rather than thrown, so callers get null or an empty result instead. ScenarioActor.debug
 * raises the timeouts, turns on console output and makes getLastTurnResult answer from the static
 * testLastTurnResult without any request.
 */
package com.telvevel.service;

import com.telvevel.data.AttributeResult;
import com.telvevel.data.LastTurnResult;
import com.telvevel.module.ScenarioActor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * user related plugin service
 */
public class MemoryService {

	private static final Logger LOGGER = LoggerFactory.getLogger(MemoryService.class);
	/**
	 * Read once at class load; when set, the constructor loads this file path instead of the
	 * classpath resource /module.properties.
	 */
	private static String configPath = System.getProperty("module.conf",null);
	private String memoryProcessServer;
	private String memoryQueryServer;
	private String memoryUserProfileServer;
	private String memoryCacheServer;
	/**
	 * Millisecond timeouts used by every request except getLastTurnResult; the constructor raises
	 * both to 2000 when ScenarioActor.debug is on.
	 */
	private int connectTimeout=1000;
	private int readTimeout=1000;

	/**
	 * Used only by getLastTurnResult and left unchanged by debug mode.
	 */
	private int historyConnectTimeout=1000;
	private int historyReadTimeout=1000;

	/**
	 * Defaults taken from the fifth column of userProfileKey.txt; getUserProfileResult copies them
	 * as the base layer of every profile it returns.
	 */
	private HashMap<String,Object> initialUserProfile = null;
	/**
	 * Keys marked MULTIPLE in userProfileKey.txt; updateUserProfile wraps values for these keys in
	 * a one-element JSON array.
	 */
	private ArrayList<String> multiValueAttributes = null;
    /**
     * Sent as the invoker on scenario profile queries, updates, deletes and relation queries,
     * while userPropertyInvoker is sent only by getUserPropertyResult.
     */
    private String invoker = "greta";
    private String userPropertyInvoker = "ruihong";

    /**
     * Attribute keys cleared by the one-argument deleteUserProfile.
     */
    private ArrayList<String> defaultDeleteTypes = new ArrayList<String>( Arrays.asList("relationship","crushExist","datingAttitude","career"));
    /**
     * Prefixes that getRelationEntity accepts as the relation part of an attribute type.
     */
    private ArrayList<String> relationType = new ArrayList<String>( Arrays.asList("喜欢","不喜欢"));

	/**
	 * Read only by getLastTurnResult and only while ScenarioActor.debug is on, letting tests fix
	 * the previous turn.
	 */
	public static LastTurnResult testLastTurnResult = null;

	/**
	 * If loading the properties fails, the catch below only logs it, so the server URL fields stay
	 * null and later requests fail inside their own catch blocks.
	 */
	public MemoryService(){
		Properties properties = new Properties();
		try{
			if (configPath!=null) 
				try (FileInputStream in = new FileInputStream(configPath)) { properties.load(in); }
			else
				try (InputStream in = this.getClass().getResourceAsStream("/module.properties")) { properties.load(in); }
			memoryProcessServer = properties.getProperty("SCENARIO_MEMORY_PROCESS_SERVER");
			// The query and cache URLs share the SCENARIO_MEMORY_QUERY_SERVER base and differ only
			// in path: a base B gives B + "/rest/query/get" and B + "/rest/cache/get".
			memoryQueryServer = properties.getProperty("SCENARIO_MEMORY_QUERY_SERVER")+"/rest/query/get";
			memoryUserProfileServer = properties.getProperty("SCENARIO_MEMORY_UPDATE_SERVER");
			memoryCacheServer = properties.getProperty("SCENARIO_MEMORY_QUERY_SERVER")+"/rest/cache/get";
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("Failed to load config.");
			LOGGER.info("Failed to Initialize MemoryService!");
		}
		multiValueAttributes = new ArrayList<String>();
		// for User Profile initialization
		initialUserProfile = new HashMap<String,Object>();
        try {
            // Each line is tab-separated and needs at least three fields: field 1 is the key,
            // field 2 equal to MULTIPLE marks it multi-valued, and an optional field 4 is its
            // default; for example the fields a, k, MULTIPLE, b, v make k multi-valued with
            // default "v".
            BufferedReader br = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/userProfileKey.txt")));
            String line = null;
            while ((line = br.readLine()) != null) {
                String[] lineSpl = line.split("\t");
                String key = lineSpl[1];
                if (lineSpl[2].equals("MULTIPLE"))
                	multiValueAttributes.add(key);
                if (lineSpl.length >=5) {
                	initialUserProfile.put(key, lineSpl[4]);
                }
            }
            br.close();
        } catch (IOException e) {
            System.out.println("Fail to load attribute setting file.");
        }

		// Only the general timeouts change here; the history timeouts stay at 1000 ms.
		if (ScenarioActor.debug) {
			connectTimeout=2000;
			readTimeout=2000;
		} 
	}
	

	/**
	 * call CU interface to get results
	 * @param userId
	 * @param uniqueId
	 * @param userInput
	 * @return
	 */
	public Map<String, AttributeResult> getMemoryResult(String userId, String uniqueId, String userInput) {
		// Sends the user input to the process server and keys the returned attributes by relation;
		// returns null when no body arrives, and an empty or partial map when parsing fails.
		HashMap<String, AttributeResult> memoryResult = new HashMap<String, AttributeResult>();
		HttpURLConnection connection = null;
		String content = null;

		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("UniqueID", uniqueId));
		postParameters.add(new BasicNameValuePair("UserID", userId));
		postParameters.add(new BasicNameValuePair("Text1", userInput));
		// Encodes the three parameters as a UTF-8 query string, so spaces and non-ASCII text in
		// userInput stay valid in the URL.
		String urlString = URLEncodedUtils.format(postParameters, "utf-8");
		String request = memoryProcessServer + "?" + urlString;

		try{
			URL Url = new URL(request);
			connection = (HttpURLConnection) Url.openConnection();
			connection.setReadTimeout(readTimeout);
        	connection.setConnectTimeout(connectTimeout);
			connection.setDoOutput(true);
			connection.setDoInput(true);

	            // get the response
			InputStream in =connection.getInputStream();
			byte[] data = readInputStream( in);
			content = new String(data,StandardCharsets.UTF_8);

		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(connection != null){
				connection.disconnect();
			}
		}
		System.out.println("CU Result: "+ content);
		// A failed request leaves content null, and an IOException in readInputStream leaves it
		// empty; both give null rather than an empty map.
		if (content==null || content.isEmpty()) return null;
		// parse JSON
		try{
			JSONObject jsonObj = (JSONObject) JSONSerializer.toJSON(content);
			// The response must be an object whose "memory" array holds entries with type,
			// relation and entity fields; any other shape ends in the catch below.
			JSONArray jsonArray = (JSONArray) jsonObj.get("memory");
            if (ScenarioActor.debug) System.out.println("Memory Result: "+jsonArray);
			for(Object js : jsonArray){
				JSONObject json = (JSONObject) js;
				// ignore types "final"
				String type = json.optString("type");
				// optString yields an empty string for a missing key, so entries without a type
				// are skipped along with those of type "final".
				if (type==null || type.isEmpty() || type.equals("final")) continue;
				String relation = json.optString("relation");
				String entity = json.optString("entity");
				if (relation==null || relation.isEmpty() || entity==null || entity.isEmpty())
					continue;

				// The entity fills both value slots of AttributeResult, and because the map is
				// keyed by relation, a later entry with the same relation replaces an earlier one.
				AttributeResult attribute = new AttributeResult(relation, entity, entity);
				memoryResult.put(relation, attribute);
				
			}
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("Failed to parse memory result!");
		}

		return memoryResult;
	}

	/**
	 * Inverts the merged profile from getUserProfileResult so each value maps back to its
	 * attribute key: {"k1":["a","b"],"k2":"x"} gives a→k1, b→k1 and x→k2, and when two keys share
	 * a value, whichever the HashMap iterates last wins.
	 */
	public Map<String, String> getUserProfileInvertedMap(String userId) {
		Map<String, String> invertedMap = new HashMap<String, String>();
		Map<String, Object> userProfile = getUserProfileResult(userId);
		
		if (userProfile==null || userProfile.isEmpty()) return invertedMap;

		for (Map.Entry<String, Object> entry : userProfile.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// Only an exact JSONArray is spread element by element; every other value is stored
			// under its toString form.
			if (value.getClass() == JSONArray.class) {
				for (Object sub : ((JSONArray)value).toArray()) {
					invertedMap.put(sub.toString(), key);
				}
			} else {
				invertedMap.put(value.toString(), key);
			}
		}

		return invertedMap;
	}


	/**
	 * Splits at the first dash only, so "R-a-b" gives ["R","a-b"]; returns [relation, entity] only
	 * when there is a dash and the prefix is one of relationType, otherwise null.
	 */
	public String[] getRelationEntity(String attributeType) {
		String[] attributeSplit=attributeType.split("-",2);
        if (attributeSplit.length==2 && relationType.contains(attributeSplit[0])){
        	return attributeSplit;
        }else{
        	return null;
        }
	}

	/**
	 * POSTs a userProfile query for a single relation and one entity, then returns the "value"
	 * list from the first relation of the first result; returns null on an empty body or when the
	 * response lacks that path.
	 */
	public List<String> getUserRelationResult(String userId, String relation, Object entity) {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("type", "userProfile");
        jsonObj.put("operation", "query");
        jsonObj.put("userid", userId);
        jsonObj.put("invoker", invoker);
        JSONArray relationArray = new JSONArray();
    	JSONObject relationObj = new  JSONObject();
    	JSONArray entityArray = new JSONArray();
    	entityArray.add(entity);
    	relationObj.put("relation",relation);
    	relationObj.put("entities", entityArray);
    	relationArray.add(relationObj);
    	jsonObj.put("relations",relationArray);
        if (ScenarioActor.debug) System.out.println(jsonObj);

        
        HttpURLConnection connection = null;
        String content = null;

        try {
            URL Url = new URL(memoryUserProfileServer);
            connection = (HttpURLConnection) Url.openConnection();
            connection.setReadTimeout(readTimeout);
            connection.setConnectTimeout(connectTimeout);
            connection.setRequestProperty("Content-Type", "application/json");
   			connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // The writer is closed before getInputStream, so the JSON body is fully sent before
            // the response is read.
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
            wr.write(jsonObj.toString());
            wr.flush();
            wr.close();

			InputStream in =connection.getInputStream();
			byte[] data = readInputStream( in);
			content = new String(data,StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

		if (ScenarioActor.debug) System.out.println("User Relation: <"+userId+"> "+relation+"-"+entity+":"+content);
		if (content==null || content.isEmpty()) return null;

		// parse JSON
		try{
            JSONArray jsonArray = (JSONArray) JSONSerializer.toJSON(content);
			// Expects a JSON array whose element 0 has result.relations[0].value; any missing step
			// throws and lands in the catch.
			JSONArray valueObj = jsonArray.getJSONObject(0).getJSONObject("result").getJSONArray("relations").getJSONObject(0).getJSONArray("value");
            return new ArrayList(JSONArray.toCollection(valueObj));
		}catch(Exception e){
			e.printStackTrace();
			LOGGER.info("Failed to get user relation: <"+userId+">"+relation+"-"+entity);
			return null;
		}
		
	}
	
	/**
	 * Fetches general user properties by GET and, unlike getUserProfileResult, returns an empty
	 * map rather than a partial one when there is no body.
	 */
	public HashMap<String, Object> getUserPropertyResult(String userId) {
		HttpURLConnection connection = null;
		String content = null;

		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("type", "userProperty"));
		postParameters.add(new BasicNameValuePair("operation", "query"));
		postParameters.add(new BasicNameValuePair("userid", userId));
		postParameters.add(new BasicNameValuePair("invoker", userPropertyInvoker));
		String urlString = URLEncodedUtils.format(postParameters, "utf-8");
		String request = memoryQueryServer + "?" + urlString;

		try{
			URL Url = new URL(request);
			connection = (HttpURLConnection) Url.openConnection();
			connection.setReadTimeout(readTimeout);
        	connection.setConnectTimeout(connectTimeout);

			connection.setDoOutput(true);
			connection.setDoInput(true);

	        // get the response
			InputStream in =connection.getInputStream();
			byte[] data = readInputStream( in);
			content = new String(data,StandardCharsets.UTF_8);

		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(connection != null){
				connection.disconnect();
			}
		}
		LOGGER.info("General User profile: <"+userId+"> "+content);

		// parse JSON
		HashMap<String, Object> result = new HashMap<String, Object>();
		if (content==null || content.isEmpty()) return result;
		try{
			JSONArray jsonArray = (JSONArray) JSONSerializer.toJSON(content);
			JSONObject jsonObj = jsonArray.getJSONObject(0).getJSONObject("result");
			for (Object obj : jsonObj.entrySet()) {
			    @SuppressWarnings("unchecked")
				Map.Entry<String, Object> entry = (Map.Entry<String, Object>) obj;
			    // Keys with a leading underscore, such as "_id", are left out.
			    if (entry.getKey().startsWith("_")) continue;
			    // JSON nulls and values whose text is empty are dropped, so they cannot overwrite
			    // scenario values when merged in getUserProfileResult.
			    if (entry.getValue() instanceof JSONNull || entry.getValue().toString().isEmpty()) continue;
			    result.put(entry.getKey(),entry.getValue());
			}
		}catch(Exception e){
			e.printStackTrace();
			LOGGER.info("Failed to parse user profile: <"+userId+">");
		}

		return result;
	}

	/**
	 * search user profile 
	 * @param userId
	 * @return
	 */
	public HashMap<String, Object> getUserProfileResult (String userId) {

		// Builds the profile in three layers, each overriding the one before: defaults from
		// userProfileKey.txt, then the scenario query result, then getUserPropertyResult. A key k
		// that is "x" by default, "y" in the scenario result and "z" in general properties ends up
		// "z".
		HttpURLConnection connection = null;
		String content = null;

		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("type", "scenario"));
		postParameters.add(new BasicNameValuePair("operation", "query"));
		postParameters.add(new BasicNameValuePair("userid", userId));
		postParameters.add(new BasicNameValuePair("invoker", invoker));
		String urlString = URLEncodedUtils.format(postParameters, "utf-8");
		String request = memoryQueryServer + "?" + urlString;

		try{
			URL Url = new URL(request);
			connection = (HttpURLConnection) Url.openConnection();
			connection.setReadTimeout(readTimeout);
        	connection.setConnectTimeout(connectTimeout);

			connection.setDoOutput(true);
			connection.setDoInput(true);

	        // get the response
			InputStream in =connection.getInputStream();
			byte[] data = readInputStream( in);
			content = new String(data,StandardCharsets.UTF_8);

		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(connection != null){
				connection.disconnect();
			}
		}
		LOGGER.info("User profile: <"+userId+"> "+content);

		// parse JSON
		HashMap<String, Object> result = new HashMap<String, Object>(initialUserProfile);
		if (content!=null && !content.isEmpty()) {
			try{
				JSONArray jsonArray = (JSONArray) JSONSerializer.toJSON(content);
				JSONObject jsonObj = jsonArray.getJSONObject(0).getJSONObject("result");
				for (Object obj : jsonObj.entrySet()) {
				    @SuppressWarnings("unchecked")
					Map.Entry<String, Object> entry = (Map.Entry<String, Object>) obj;
				    // No filtering happens here, so underscore keys and JSON nulls from the
				    // scenario response are kept as they are.
				    result.put(entry.getKey(),entry.getValue());
				}
			}catch(Exception e){
				e.printStackTrace();
				LOGGER.info("Failed to parse user profile: <"+userId+">");
			}
		}
		// get general user profile
		HashMap<String, Object> generalUserProfile = getUserPropertyResult(userId);
		if (generalUserProfile!=null && !generalUserProfile.isEmpty()) result.putAll(generalUserProfile);

		LOGGER.info("Scenario User Profile: <"+userId+"> "+result);
		return result;
	}

	/**
	 * set user profile attribute value
	 * @param userId
	 * @param type
	 * @param value
	 */
	public void updateUserProfile (String userId, String type, Object value) {
		// POSTs a scenario update that sets a single attribute, with type as the JSON key;
		// failures are only logged, so callers cannot tell whether the write happened.
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("type", "scenario");
		jsonObj.put("operation", "update");
		jsonObj.put("userid", userId);
		jsonObj.put("invoker", invoker);
		// Boolean.TRUE is sent as the string "TRUE" and any other Boolean as "FALSE".
		if (value.getClass()==Boolean.class)
		{
			if (value==Boolean.TRUE) value = "TRUE";
			else value = "FALSE";
		}
		// A multi-valued key k with value "x" is sent as "k":["x"] rather than "k":"x".
		if (multiValueAttributes.contains(type)) {
			JSONArray jsonArray = new JSONArray();
			jsonArray.add(value);
			value = jsonArray;
		}
		jsonObj.put(type, value);
		if (ScenarioActor.debug) System.out.println(jsonObj);
		HttpURLConnection connection = null;

		try{
			URL Url = new URL(memoryUserProfileServer);
			connection = (HttpURLConnection) Url.openConnection();
			connection.setReadTimeout(readTimeout);
        	connection.setConnectTimeout(connectTimeout);
	  		connection.setRequestProperty("Content-Type", "application/json");
   			connection.setRequestProperty("Accept", "application/json");
	        connection.setRequestMethod("POST");
			connection.setDoOutput(true);

	            // write payload
	        OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
	        wr.write(jsonObj.toString());
	        wr.flush();
	        wr.close();
			if (ScenarioActor.debug) System.out.println("Update Server:"+memoryUserProfileServer);
			if (ScenarioActor.debug) System.out.println("Content:"+jsonObj.toString());

	            // get the response
			int HttpResult = connection.getResponseCode(); 
			if(HttpResult != HttpURLConnection.HTTP_OK){
				System.out.println(connection.getResponseMessage());
				LOGGER.info("Update user profile failed: <"+userId+"> "+type+"-"+value);
			} else {
				LOGGER.info("Update user profile sucessfully: <"+userId+"> "+type+"-"+value);
			}

		}catch(Exception e){
			e.printStackTrace();
			LOGGER.info("Update user profile failed: <"+userId+"> "+type+"-"+value);
			// The finally block still disconnects before this return.
			return;
		}finally{
			if(connection != null){
				connection.disconnect();
			}
		}		
	}

	/**
	 * clean user profile given user id
	 * @param userId
	 * @return
	 */
	public boolean deleteUserProfile (String userId) {
		// Clears the keys listed in defaultDeleteTypes.
		return deleteUserProfile(userId,defaultDeleteTypes);
	}

	/**
	 * Sends the given keys in a "delete" array of a scenario update; returns true only when the
	 * server answers HTTP 200, and false on any other status or exception.
	 */
	public boolean deleteUserProfile (String userId, List<String> deleteTypes) {
		if (ScenarioActor.debug) System.out.println("Delete user profile: "+deleteTypes);
		boolean sucess = true;
    	JSONArray deleteArray = new JSONArray();
    	deleteArray.addAll(deleteTypes);
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("type", "scenario");
		jsonObj.put("operation", "update");
		jsonObj.put("userid", userId);
		jsonObj.put("invoker", invoker);
		jsonObj.put("delete",deleteArray);

		if (ScenarioActor.debug) System.out.println(jsonObj);
		HttpURLConnection connection = null;

		try{
			URL Url = new URL(memoryUserProfileServer);
			connection = (HttpURLConnection) Url.openConnection();
			connection.setReadTimeout(readTimeout);
        	connection.setConnectTimeout(connectTimeout);
	  		connection.setRequestProperty("Content-Type", "application/json");
   			connection.setRequestProperty("Accept", "application/json");
	        connection.setRequestMethod("POST");
			connection.setDoOutput(true);

	            // write payload
	        OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
	        wr.write(jsonObj.toString());
	        wr.flush();
	        wr.close();

	            // get the response
			int HttpResult = connection.getResponseCode(); 
			if(HttpResult != HttpURLConnection.HTTP_OK){
				System.out.println(connection.getResponseMessage());
				sucess = false;
			}

		}catch(Exception e){
			e.printStackTrace();
			sucess = false;
			return sucess;
		}finally{
			if(connection != null){
				connection.disconnect();
			}
		}
		return sucess;
	}

	/**
	 * read last turn record information
	 * @param userId
	 * @return
	 */
	public LastTurnResult getLastTurnResult(String userId) {
		// In debug mode no request is made: the static testLastTurnResult is returned, or, if none
		// is set, a new LastTurnResult with module "scenario" and empty input and answer.
		if (ScenarioActor.debug) {
			if (testLastTurnResult!=null) {
				System.out.println("Last turn user input: "+testLastTurnResult.getInputString());
				return testLastTurnResult;
			} else {
				return new LastTurnResult("scenario","","");
			}
		}
        HttpURLConnection connection = null;
		String content = null;

		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("userId", userId));
		// Asks the cache for only the most recent record of this user.
		postParameters.add(new BasicNameValuePair("count", "1"));
		String urlString = URLEncodedUtils.format(postParameters, "utf-8");
		String request = memoryCacheServer + "?" + urlString;

        try {
            URL Url = new URL(request);
            connection = (HttpURLConnection) Url.openConnection();
            // The history timeouts apply here instead of the general ones.
            connection.setReadTimeout(historyReadTimeout);
            connection.setConnectTimeout(historyConnectTimeout);

            connection.setDoOutput(true);
            connection.setDoInput(true);

            InputStream in =connection.getInputStream();
            byte[] data = readInputStream( in);
            content = new String(data,StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (content==null || content.isEmpty()) {
            LOGGER.info("Last Turn Record: <"+userId+"> null "+request);
            return null;
        }
        // parse JSON
        try{
            JSONArray jsonArray = (JSONArray) JSONSerializer.toJSON(content);
            // The record is read from element 0's "result" object, and getString throws when
            // module, Text0 or answer is missing, which makes the method return null.
            JSONObject jsonObj = jsonArray.getJSONObject(0).getJSONObject("result");
            LOGGER.info("Last Turn Record: <"+userId+"> "+jsonObj);
            String module = jsonObj.getString("module");
            String inputString = jsonObj.getString("Text0");
            String answer = jsonObj.getString("answer");
            return new LastTurnResult(module,inputString,answer);
        }catch(Exception e){
            e.printStackTrace();
            System.out.println("Failed to parse dialog history!");
            LOGGER.info("Last Turn Record: <"+userId+"> null");
            return null;
        }
	}

	
	/**
	 * read the whole stream into a byte array
	 * @param inStream
	 * @return
	 */
	private byte[] readInputStream( InputStream inStream){
		// Copies the stream in 1024-byte chunks until read returns -1; on IOException it returns
		// an empty array, which callers treat the same as no response.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len=0;
		try {
			while((len = inStream.read(buffer))!=-1){
				outStream.write(buffer, 0, len);
			}
			inStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}			
		return outStream.toByteArray();
	}


	
}
