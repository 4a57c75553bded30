/*
 * Turns a query string into a structured ENLPResult by asking NLPService for segmentation,
 * keywords, polarity, person roles, named entities and, optionally, a rewrite. The service's text
 * replies are then parsed with regexes. Each helper takes the raw query and calls the service on
 * its own, so the helpers can be used separately. getNLPResult runs them in sequence and stores
 * each result.
 */
package com.telvevel.nlp;

import com.telvevel.data.ENLPResult;
import com.telvevel.enlp.EKeyword;
import com.telvevel.enlp.EWord;
import com.telvevel.enlp.KeywordResult;
import com.telvevel.enlp.NLPService;
import com.telvevel.enlp.SegmentResult;
import com.telvevel.module.ScenarioActor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * nlp process and get structured nlp result
 *
 */
public class NlpProcess {

  /**
   * Every analysis runs on the original queryStr; the rewrite, when enabled, is only stored and
   * does not feed the other steps. Debug output needs both ScenarioActor.debug and a debugLevel of
   * at least 5.
   */
  public static ENLPResult getNLPResult(String queryStr, boolean enableRewrite) {
    ENLPResult result = new ENLPResult();
    result.setOriginString(queryStr);

    if(enableRewrite) {
      result.setNlpRewrite(getNLPRewrite(queryStr));
    }
    result.setTokens(getTokenize(queryStr));
    result.setKeywords(getKeyWords(queryStr));
    result.setPolarity(getPolarityV2(queryStr));
    result.setPronouns(getPronounsV2(queryStr));
    result.setNameEntityMap(getNameEntity(queryStr));

    if(ScenarioActor.debug && ScenarioActor.debugLevel >= 5) {
        System.out.println(
            "String: " + queryStr
            + " Tokens: " + result.getTokens()
            + " Keywords: " + result.getKeywords()
            + " Polarity: " + result.getPolarity()
            + " Pronouns: " + (result.getPronouns() == null ? null : String.join(",", result.getPronouns()))
            + " Name Entity: " + result.getNameEntityMap());
    }
   
    return result;
  }

  public static List<String> getTokenize(String queryStr) {
    List<String> result = new ArrayList<>();
    
    // use segment
    SegmentResult segmentResult = NLPService.getWords(queryStr);
    for (EWord w : segmentResult.wordList) {
      // One trimmed string per segmented word, in the order the service returns them.
      result.add(w.word.trim());
    }

    return result;
  }

  public static List<String> getKeyWords(String queryStr) {
    List<String> keyWords = new ArrayList<>();

    // Get keywords
    KeywordResult keywordResult = NLPService.getKeywords(queryStr);
    for (EKeyword w : keywordResult.keywordList) {
      // Keywords whose level is zero or negative are dropped.
      if (w.level > 0) {
        keyWords.add(w.word.trim());
      }
    }

    return keyWords;
  }

  public static boolean check() {
    return NLPService.check();
  }

  /*
   * Get Person Recognition of a query string
   */
  public static String[] getPronounsV2(String queryStr) {

    String main2ObjectPP = NLPService.getStandardMain2ObjectPPV2(queryStr);

    if(ScenarioActor.debug && ScenarioActor.debugLevel >= 5) {
        System.out.println("Person Recognition: " + queryStr + " " + main2ObjectPP);
    }

    //(PersonSubject:我们,PersonObject:小影)
    // Regex String
    String reg = "\\(PersonSubject:([^,]+),PersonObject:([^,]+)\\)";
    Pattern pattern = Pattern.compile(reg);
    Matcher matcher = pattern.matcher(main2ObjectPP);

    // matches() requires the whole reply to have this form. [^,]+ means neither role can be empty
    // or contain a comma, so "(PersonSubject:我们,PersonObject:小影)" yields {"我们","小影"}. Any other
    // reply gives null rather than an empty array, so callers must check for null.
    if(matcher.matches()) {
      return new String[]{matcher.group(1), matcher.group(2)};
    } else {
      return null;
    }
  }


  /*
   * Get Polarity
   */
  public static String getPolarityV2(String queryStr) {
    String polarity = NLPService.getSentencePolarityV2(queryStr);

    // Returns the second colon-separated field, so "Polarity:POSITIVE" gives "POSITIVE". A reply
    // without a colon, or a null reply, throws inside the try and yields null.
    try {
      // Format: Polarity:POSITIVE
      return polarity.split(":")[1];
    } catch (Exception e) {
      return null;
    }
  }

  /*
   * Get Rewritten NLP String with unrelated words removed
   */
  public static String getNLPRewrite(String queryStr) {
    // Remove modal particles
    return NLPService.delPPUnrelatedWords(queryStr);
  }

  /*
   *Get Name Entity Recognition(NER)
   */
  public static Map<String, ArrayList<String> > getNameEntity(String queryStr) {
    Map<String, ArrayList<String>> nameEntityMap = new HashMap<>();

    String nameEntityString = NLPService.tagNamedEntity(queryStr);

    // Regex for extracting <START:time> xxxx <END>
    String reg = "<START:([^>]+)>([^<]+)<END>";
    Pattern pattern = Pattern.compile(reg);
    Matcher matcher = pattern.matcher(nameEntityString);

    // find() visits each tagged span in order, and entities are grouped by tag with duplicates
    // kept. The text is not trimmed, so "<START:time> tomorrow <END>" stores " tomorrow " under
    // "time". A reply with no tags yields an empty map.
    while(matcher.find()) {
      String tag = matcher.group(1);
      String nameEntity = matcher.group(2);

      if(!nameEntityMap.containsKey(tag)) {
        nameEntityMap.put(tag, new ArrayList<>());
      }
      nameEntityMap.get(tag).add(nameEntity);
    }

    return nameEntityMap;
  }
}
