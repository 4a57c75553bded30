/* Stand-in for the NLP engine (com.telvevel.enlp, not part of this project): hands on to HanLP. */
package com.telvevel.enlp;

import com.hankcs.hanlp.HanLP;
import com.hankcs.hanlp.dictionary.stopword.CoreStopWordDictionary;
import com.hankcs.hanlp.seg.Segment;
import com.hankcs.hanlp.seg.common.Term;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NLPService {
    private static final Set<String> NEGATIONS = new HashSet<>(Arrays.asList("不", "没", "没有", "别", "不是", "不要",
            "不能", "不想", "不会", "不用", "从不", "绝不", "永不", "从未"));
    private static final Segment NER_SEGMENT = HanLP.newSegment().enableNameRecognize(true).enablePlaceRecognize(true)
            .enableOrganizationRecognize(true);
    private static volatile boolean loaded = false;

    /** Loads HanLP's dictionaries once; true from then on. */
    public static synchronized boolean init() {
        if (!loaded) {
            HanLP.segment("你好");
            loaded = true;
        }
        return loaded;
    }

    public static boolean check() {
        return loaded;
    }

    private static List<Term> segment(String text) {
        return HanLP.segment(text == null ? "" : text);
    }

    public static SegmentResult getWords(String text) {
        SegmentResult result = new SegmentResult();
        for (Term term : segment(text)) {
            if (!term.word.trim().isEmpty()) {
                result.wordList.add(new EWord(term.word));
            }
        }
        return result;
    }

    /** Every word, with level 1 for content words and 0 for stop words and punctuation. */
    public static KeywordResult getKeywords(String text) {
        KeywordResult result = new KeywordResult();
        for (Term term : segment(text)) {
            if (term.word.trim().isEmpty()) {
                continue;
            }
            boolean keyword = !term.nature.startsWith("w") && !CoreStopWordDictionary.contains(term.word);
            result.keywordList.add(new EKeyword(term.word, keyword ? 1 : 0));
        }
        return result;
    }

    /** (PersonSubject:X,PersonObject:Y): the personal pronouns before and after the first verb. */
    public static String getStandardMain2ObjectPPV2(String text) {
        String subject = "Other";
        String object = "Other";
        boolean afterVerb = false;
        for (Term term : segment(text)) {
            String nature = term.nature.toString();
            if (nature.startsWith("v")) {
                afterVerb = true;
            } else if (nature.equals("rr")) {
                if (!afterVerb && subject.equals("Other")) {
                    subject = term.word;
                } else if (afterVerb && object.equals("Other")) {
                    object = term.word;
                }
            }
        }
        return "(PersonSubject:" + subject + ",PersonObject:" + object + ")";
    }

    /** Polarity:NEGATIVE with an odd number of negation words, Polarity:POSITIVE otherwise. */
    public static String getSentencePolarityV2(String text) {
        int negations = 0;
        for (Term term : segment(text)) {
            if (NEGATIONS.contains(term.word)) {
                negations++;
            }
        }
        return "Polarity:" + (negations % 2 == 1 ? "NEGATIVE" : "POSITIVE");
    }

    /** The text without its modal particles. */
    public static String delPPUnrelatedWords(String text) {
        StringBuilder sb = new StringBuilder();
        for (Term term : segment(text)) {
            if (!term.nature.startsWith("y")) {
                sb.append(term.word);
            }
        }
        return sb.toString();
    }

    /** The text with person, location, organization and time names marked as <START:tag>name<END>. */
    public static String tagNamedEntity(String text) {
        StringBuilder sb = new StringBuilder();
        for (Term term : NER_SEGMENT.seg(text == null ? "" : text)) {
            String nature = term.nature.toString();
            String tag = nature.startsWith("nr") ? "person" : nature.startsWith("ns") ? "location"
                    : nature.startsWith("nt") ? "organization" : nature.equals("t") ? "time" : null;
            sb.append(tag == null ? term.word : "<START:" + tag + ">" + term.word + "<END>");
        }
        return sb.toString();
    }
}
