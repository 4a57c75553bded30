/* Stand-in for the dialogue-controller host (not part of this project): only what the scenario module and the example host use. */
package com.telvevel.format.CU;

import java.util.ArrayList;
import java.util.List;

public class SpeechAct {
    private final List<ResItem> res = new ArrayList<>();

    public List<ResItem> getRes() {
        return res;
    }
}
