/* Stand-in for the dialogue-controller host (not part of this project): only what the scenario module and the example host use. */
package com.telvevel.format.CU;

import java.util.ArrayList;
import java.util.List;

/** The conversation understanding of one user turn. */
public class CU {
    private final String userID;
    private final String uniqueID;
    private final String text0;
    private final String text1;
    private List<Memory> memory = new ArrayList<>();
    private SpeechAct speechAct;
    private DCContext dcContext;

    public CU(String userID, String uniqueID, String text0, String text1) {
        this.userID = userID;
        this.uniqueID = uniqueID;
        this.text0 = text0;
        this.text1 = text1;
    }

    public String getUserID() {
        return userID;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public String getText0() {
        return text0;
    }

    public String getText1() {
        return text1;
    }

    public List<Memory> getMemory() {
        return memory;
    }

    public void setMemory(List<Memory> memory) {
        this.memory = memory;
    }

    public SpeechAct getSpeechAct() {
        return speechAct;
    }

    public void setSpeechAct(SpeechAct speechAct) {
        this.speechAct = speechAct;
    }

    public DCContext getDCContext() {
        return dcContext;
    }

    public void setDCContext(DCContext dcContext) {
        this.dcContext = dcContext;
    }
}
