/* Stand-in for the dialogue-controller host (not part of this project): only what the scenario module and the example host use. */
package com.telvevel.event;

import com.telvevel.format.CU.CU;
import com.telvevel.format.Response.Response;

public class ResponseEvent extends Event {
    private final CU cu;
    private final RobotInfo robotInfo;
    private final Response response = new Response();

    /** robotInfo is null when the robot has no config. */
    public ResponseEvent(CU cu, RobotInfo robotInfo) {
        this.cu = cu;
        this.robotInfo = robotInfo;
    }

    public CU getCU() {
        return cu;
    }

    public RobotInfo getRobotInfo() {
        return robotInfo;
    }

    public Response getResponse() {
        return response;
    }
}
