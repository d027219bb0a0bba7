/*
 * Passes the communication object to Gimbal and adds no members.
 */
package com.evralix.api.gimbal;

import com.evralix.gdusocket.GduCommunication;

public class Searchlight extends Gimbal {

    public Searchlight(GduCommunication gduCommunication) {
        super(gduCommunication);
    }

}
