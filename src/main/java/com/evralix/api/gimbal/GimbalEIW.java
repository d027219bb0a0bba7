/*
 * EIW variant of the gimbal that adds nothing and sends every command through the inherited link.
 */
package com.evralix.api.gimbal;

import com.evralix.gdusocket.GduCommunication;

/**
 * EIW云台，命令与Gimbal相同
 */
public class GimbalEIW extends Gimbal {

    public GimbalEIW(GduCommunication gduCommunication) {
        super(gduCommunication);
    }
}
