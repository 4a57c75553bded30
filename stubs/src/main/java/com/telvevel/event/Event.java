/* Stand-in for the dialogue-controller host (not part of this project): only what the scenario module and the example host use. */
package com.telvevel.event;

public class Event {
}
