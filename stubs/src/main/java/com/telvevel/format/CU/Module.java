/* Stand-in for the dialogue-controller host (not part of this project): only what the scenario module and the example host use. */
package com.telvevel.format.CU;

import java.util.ArrayList;
import java.util.List;

public class Module {
    private final String name;
    private final List<Info> info = new ArrayList<>();

    public Module(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Info> getInfo() {
        return info;
    }
}
