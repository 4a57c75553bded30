/*
 * Scores how well two segmented sentences agree on who is speaking or being addressed, returning a
 * factor between 0.7 and 1.0. getScore scans each word list once and normalises pronouns through
 * pronounMap. For each sentence it keeps a subject pronoun found before the first keyword and the
 * last pronoun seen after that, then compares the two pairs in a fixed decision table. The map is
 * filled once in the static block and only read afterwards.
 */
package com.telvevel.module.sentencerule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PronounDist {

	private static final Logger LOGGER = LoggerFactory.getLogger(PronounDist.class);
    /**
     * Maps each recognised pronoun form to a canonical one, so variant forms (including 小影)
     * compare equal; the values are only "我", "你", "他" or "谁".
     */
    private static final Map<String, String> pronounMap = new HashMap<>();
	private static final Set<String> pronounSet;
    
	static {
        pronounMap.put("我", "我");
        pronounMap.put("你", "你");
        pronounMap.put("小影", "你");
        pronounMap.put("妳", "你");
        pronounMap.put("您", "你");
        pronounMap.put("他", "他");
        pronounMap.put("她", "他");
        pronounMap.put("它", "他");
        pronounMap.put("谁", "谁");
		pronounSet = pronounMap.keySet();
	}

    public static float getScore(List<String> srcSegWords, List<String> srcKeyWords, List<String>  tarSegWords, List<String>  tarKeyWords) {

        float score = 1.0F;
        String srcSubject = "";
        String tarSubject = "";
        String srcPronoun = "";
        String tarPronoun = "";
        // Becomes true at the first keyword other than 小影 or at the first pronoun, whichever comes
        // first. A pronoun seen while it is false becomes the subject, and each later pronoun
        // overwrites the pronoun, so the last one wins. A word that is both a keyword and a
        // pronoun sets the flag first, so it counts as a pronoun, not the subject.
        boolean preKeyWord = false;
        for (String word : srcSegWords) {
            if (!preKeyWord && srcKeyWords.contains(word) && !word.equals("小影")) {
                preKeyWord = true;
            } 
            // 们 is removed before lookup so "我们" resolves like "我".
            if (!preKeyWord && pronounMap.containsKey(word.replace("们", ""))) {
                srcSubject = pronounMap.get(word.replace("们", ""));
                preKeyWord = true;
            } else {
                if (pronounMap.containsKey(word.replace("们", ""))) {
                    srcPronoun = pronounMap.get(word.replace("们", ""));
                }
            }

        }
        // Reset so the target scan follows the same rules from a clean state.
        preKeyWord = false;
        for (String word : tarSegWords) {
            if (!preKeyWord && tarKeyWords.contains(word) && !word.equals("小影")) {
                preKeyWord = true;
            } 
            if (!preKeyWord && pronounMap.containsKey(word.replace("们", ""))) {
                tarSubject = pronounMap.get(word.replace("们", ""));
                preKeyWord = true;
            } else {
                if (pronounMap.containsKey(word.replace("们", ""))) {
                    tarPronoun = pronounMap.get(word.replace("们", ""));
                }
            }

        }
        // Neither sentence has a subject: two different pronouns give 0.7, a pronoun in only one
        // sentence gives 0.95, and no pronouns or equal pronouns keep 1.0.
        if (srcSubject.equals("") && tarSubject.equals("")) {
            if (!srcPronoun.equals("") && !tarPronoun.equals("") && !srcPronoun.equals(tarPronoun)) {
                score = 0.7F;
            } else if (srcPronoun.equals("") ^ tarPronoun.equals("")) {
                score = 0.95F;
            }
        } else if (!srcSubject.equals("") && !tarSubject.equals("")) {
            // Example: source ["我","想","你"] with keyword "想" gives subject 我 and pronoun 你; target
            // ["你","想","我"] gives subject 你 and pronoun 我; the subjects differ, so the score is
            // 0.7.
            if (!srcSubject.equals(tarSubject)) {
                score = 0.7F;
            } else if ((!tarPronoun.equals("") && !srcPronoun.equals("") && !tarPronoun.equals(srcPronoun))) {
                score = 0.75F;
            } else if (tarPronoun.equals(srcPronoun)) {
                score = 1.0F;
            } else if (!tarSubject.equals("") && tarSubject.equals(srcPronoun) || !srcSubject.equals("") && srcSubject.equals(tarPronoun)) {
                score = 0.9F;
            }
        } else {
            // Exactly one sentence has a subject: equal pronouns (possibly both empty) give 0.95,
            // that subject matching the other sentence's pronoun gives 0.7, and anything else
            // gives 0.85.
            if (tarPronoun.equals(srcPronoun)) {
                score = 0.95F;
            } else if (!tarSubject.equals("") && tarSubject.equals(srcPronoun) || !srcSubject.equals("") && srcSubject.equals(tarPronoun)) {
                score = 0.7F;
            } else {
                score = 0.85F;
            }
        }
        return score;
    }

}
