/* Stand-in for the dialogue-controller host (not part of this project): only what the scenario module and the example host use. */
package com.telvevel.module;

import com.telvevel.event.Event;

import java.util.List;

public abstract class AbstractModule {
    public abstract void initialize();

    public abstract Event process(Event event);

    public abstract List<Event> process(List<Event> events);
}
