/*
 * Looks up scenario answers in Solr by text match on the scenarioA field and turns the hits into
 * SolrAnswer objects. The constructor reads the server URL and row limit from the same properties
 * source as the other services and builds one SolrClient. queryAnswer turns the sentence into
 * tokens or keywords through NlpProcess, joins them with spaces, queries Solr, and keeps hits
 * whose score reaches half of the top score.
 */
package com.telvevel.service;

import com.telvevel.data.SolrAnswer;
import com.telvevel.nlp.NlpProcess;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * solr service 
 */

public class ScenarioSolrService {
	private static String configPath = System.getProperty("module.conf",null);
	private static final Logger LOGGER = LoggerFactory.getLogger(ScenarioSolrService.class);
	private String host = "";
	/**
	 * Row limit per query; if the property is missing or not a number, the exception is caught and
	 * this stays 0.
	 */
	private int candidate;
	/**
	 * Fraction of the top hit's score that a later hit must reach to be kept.
	 */
	private double threshold = 0.5;
	private SolrClient server = null;
	
	public ScenarioSolrService(){
		Properties properties = new Properties();
		try{
			if (configPath!=null) 
				try (FileInputStream in = new FileInputStream(configPath)) { properties.load(in); }
			else
				try (InputStream in = this.getClass().getResourceAsStream("/module.properties")) { properties.load(in); }
			host = properties.getProperty("SCENARIO_SOLR_SERVER");
			candidate = Integer.valueOf(properties.getProperty("SCENARIO_SOLR_CANDIDATE_LIMIT"));
		}catch(Exception e){
			e.printStackTrace();
		}
		// The client is built even when loading the configuration failed, using whatever host
		// holds at that point.
		server = new HttpSolrClient(host);
	}
	
	public List<SolrAnswer> queryAnswer(String sentence,boolean keyWordFlag){
		//query for answer in solr
		List<SolrAnswer> res = new ArrayList<SolrAnswer>();
		String queryString;
		// With the flag false every token of the sentence is searched; with it true, only the
		// keywords NlpProcess extracts.
		if (keyWordFlag == false){
			List<String> originQueryTokens = NlpProcess.getTokenize(sentence);
			queryString = String.join(" ", originQueryTokens);
		}
		else{
			List<String> originQueryKeyWords = NlpProcess.getKeyWords(sentence);
			queryString = String.join(" ", originQueryKeyWords);
		}
		SolrQuery solrQuery = new SolrQuery();
		solrQuery.set("rows", candidate);
		solrQuery.set("fl", new String[]{"*,score"});
		// Searches the scenarioA field with the space-joined terms, e.g. tokens t1 and t2 give
		// "scenarioA:t1 t2".
		solrQuery.set("q", new String[]{"scenarioA"+":"+queryString});
		LOGGER.info("sentence: " + sentence + " queryString: " + queryString);

		try{
			if (server!=null){
				QueryResponse response = server.query(solrQuery);
				SolrDocumentList docList = response.getResults();
				if (docList.size()==0){
					return res;
				}
				// With no sort set, Solr returns hits by descending score, so a top score of 4.0
				// sets the cutoff at 2.0 and the first hit below it ends the loop.
				double TfidfScoreThreshold = (Float)docList.get(0).getFieldValue("score")*threshold;
				for(SolrDocument doc : docList){
					float score = (Float)doc.getFieldValue("score");
					if (score<TfidfScoreThreshold){
						return res;
					}
					String answer = (String)doc.getFieldValue("scenarioA");
					// Hits without a scenarioA value are skipped but do not end the loop.
					if (answer == null){
						continue;
					}
					int scenarioId = (Integer) doc.getFieldValue("scenarioId");
					int stateId = (Integer) doc.getFieldValue("stateId");
					SolrAnswer solrAnswer = new SolrAnswer(answer,scenarioId,stateId,score);
					res.add(solrAnswer);		
				}
			}
		}catch (SolrServerException | IOException e){
			// Errors are logged, and any answers gathered so far are still returned.
			LOGGER.error("Solr Server Error",e);
		}
		return res;
	}
}
