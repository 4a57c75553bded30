/* Stand-in for the dialogue-controller host (not part of this project): only what the scenario module and the example host use. */
package com.telvevel.event;

import com.telvevel.conf.Context;

public class RobotInfo {
    public Context robotConfig;

    public RobotInfo(Context robotConfig) {
        this.robotConfig = robotConfig;
    }
}
