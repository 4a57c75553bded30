/* Stand-in for the dialogue-controller host (not part of this project): only what the scenario module and the example host use. */
package com.telvevel.Debug;

public class Debug {
    public static int level = 0;

    /** Prints text when its level is at most the chosen debug level. */
    public static void printDebug(String uniqueId, int level, String module, String text) {
        if (level <= Debug.level) {
            System.err.println("[" + module + "][" + uniqueId + "] " + text);
        }
    }
}
