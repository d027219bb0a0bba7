/*
 * Passes the communication object to Gimbal and declares nothing further.
 */
package com.evralix.api.gimbal;

import com.evralix.gdusocket.GduCommunication;

public class Loudspeaker extends Gimbal {

    public Loudspeaker(GduCommunication gduCommunication) {
        super(gduCommunication);
    }

}
