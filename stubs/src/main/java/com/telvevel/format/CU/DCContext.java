/* Stand-in for the dialogue-controller host (not part of this project): only what the scenario module and the example host use. */
package com.telvevel.format.CU;

import java.util.ArrayList;
import java.util.List;

public class DCContext {
    private final List<Module> module = new ArrayList<>();

    public List<Module> getModule() {
        return module;
    }
}
