/* Stand-in for the dialogue-controller host (not part of this project): only what the scenario module and the example host use. */
package com.telvevel.format.CU;

public class Memory {
    private final String type;
    private final String relation;
    private final String entity;

    public Memory(String type, String relation, String entity) {
        this.type = type;
        this.relation = relation;
        this.entity = entity;
    }

    public String getType() {
        return type;
    }

    public String getRelation() {
        return relation;
    }

    public String getEntity() {
        return entity;
    }
}
