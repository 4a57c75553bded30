/*
 * Example host (the dialogue-controller host's part, not part of this project): starts the
 * stand-ins, loads ScenarioModule, reads one user turn per line from standard input, prints what
 * the module answered and records the turn in the memory stand-in's cache.
 *
 * A plain line is the user's text (Text0 and Text1) for user "user". A JSON line gives the CU:
 * {"userId":"u1","Text0":"...","Text1":"...","memory":[{"type":"t","relation":"r","entity":"e"}],
 *  "speechAct":{"continue":0.9},"dc":{"Scenario":{"match_rule":"weather"}},"robotConfig":{"scenario.enable":"general"}}
 * A JSON line with "otherAnswer" is a turn that another module of the host answered: it is only
 * recorded in the cache, as module "chat".
 */
package com.telvevel.stubs;

import com.telvevel.conf.Context;
import com.telvevel.event.ResponseEvent;
import com.telvevel.event.RobotInfo;
import com.telvevel.format.CU.CU;
import com.telvevel.format.CU.DCContext;
import com.telvevel.format.CU.Info;
import com.telvevel.format.CU.Memory;
import com.telvevel.format.CU.Module;
import com.telvevel.format.CU.ResItem;
import com.telvevel.format.CU.SpeechAct;
import com.telvevel.format.Response.Scenario;
import com.telvevel.module.ScenarioActor;
import com.telvevel.module.ScenarioModule;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ExampleHost {
    private static int turn = 0;

    /** Builds the event of one input line. */
    public static ResponseEvent event(String line) {
        if (!line.trim().startsWith("{")) {
            return new ResponseEvent(new CU("user", "turn-" + (++turn), line, line), null);
        }
        JSONObject json = JSONObject.fromObject(line);
        String text0 = json.optString("Text0");
        CU cu = new CU(json.optString("userId", "user"), "turn-" + (++turn), text0, json.optString("Text1", text0));
        Map<String, Object> profile = new HashMap<>();
        for (Object o : json.optJSONArray("memory") == null ? new JSONArray() : json.getJSONArray("memory")) {
            JSONObject m = (JSONObject) o;
            cu.getMemory().add(new Memory(m.getString("type"), m.getString("relation"), m.getString("entity")));
            profile.put(m.getString("relation"), m.getString("entity"));
        }
        StandIns.MEMORY.setAttributes(cu.getUserID(), profile);
        if (json.has("speechAct")) {
            cu.setSpeechAct(new SpeechAct());
            JSONObject acts = json.getJSONObject("speechAct");
            for (Object act : acts.keySet()) {
                cu.getSpeechAct().getRes().add(new ResItem((String) act, acts.getDouble((String) act)));
            }
        }
        if (json.has("dc")) {
            cu.setDCContext(new DCContext());
            JSONObject modules = json.getJSONObject("dc");
            for (Object name : modules.keySet()) {
                Module module = new Module((String) name);
                JSONObject infos = modules.getJSONObject((String) name);
                for (Object key : infos.keySet()) {
                    module.getInfo().add(new Info((String) key, infos.getString((String) key)));
                }
                cu.getDCContext().getModule().add(module);
            }
        }
        RobotInfo robotInfo = null;
        if (json.has("robotConfig")) {
            Context config = new Context();
            JSONObject values = json.getJSONObject("robotConfig");
            for (Object key : values.keySet()) {
                config.put((String) key, values.getString((String) key));
            }
            robotInfo = new RobotInfo(config);
        }
        return new ResponseEvent(cu, robotInfo);
    }

    /** Runs one turn through the module and records it in the last-turn cache. */
    public static Scenario turn(ScenarioModule module, ResponseEvent event) {
        module.process(event);
        Scenario scenario = event.getResponse().getScenario();
        boolean answered = !scenario.getRes().isEmpty() && scenario.getRes().get(0).getAnswer() != null;
        StandIns.MEMORY.recordTurn(event.getCU().getUserID(), answered ? "scenario" : "chat", event.getCU().getText0(),
                answered ? scenario.getRes().get(0).getAnswer() : "");
        return scenario;
    }

    public static void main(String[] args) throws Exception {
        StandIns.start();
        ScenarioActor.enableTriggerSimilarState = Boolean.getBoolean("scenario.similarState");
        ScenarioModule module = new ScenarioModule();
        module.initialize();
        System.out.println("Ready. Type a sentence (or a JSON CU) per line; end with Ctrl-D.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            if (line.contains("\"otherAnswer\"")) {
                JSONObject json = JSONObject.fromObject(line);
                StandIns.MEMORY.recordTurn(json.optString("userId", "user"), "chat", json.optString("Text0"), json.getString("otherAnswer"));
                System.out.println("<< (chat) " + json.getString("otherAnswer"));
                continue;
            }
            Scenario scenario = turn(module, event(line));
            if (scenario.getRes().isEmpty()) {
                System.out.println("<< (no scenario answer)");
            }
            for (com.telvevel.format.Response.ResItem item : scenario.getRes()) {
                System.out.println("<< " + item.getAnswer());
                System.out.println("   score=" + item.getScore() + " match=" + item.getMatchQuestion()
                        + (item.getSource() == null ? "" : " source=" + item.getSource()));
            }
            System.out.println("   scenario=" + scenario.getScenarioId() + " state=" + scenario.getStateId()
                    + " next=" + scenario.getNextState());
        }
        module.close();
        System.exit(0);
    }
}
