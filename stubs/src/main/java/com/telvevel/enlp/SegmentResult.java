/* Stand-in for the NLP engine (com.telvevel.enlp, not part of this project): hands on to HanLP. */
package com.telvevel.enlp;

import java.util.ArrayList;
import java.util.List;

public class SegmentResult {
    public List<EWord> wordList = new ArrayList<>();
}
