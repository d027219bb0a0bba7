/*
 * Holds a camera TCP reply: a return value and a listing of string maps. It has no setters, so the
 * fields are only set reflectively, as by a JSON mapper.
 */
package com.evralix.gdusocketmodel;

import java.util.List;
import java.util.Map;

/**
 * 相机TCP协议的应答
 */
public class MediaTCPBean {
    private int rval;
    private List<Map<String, String>> listing;

    public int getRval() {
        return rval;
    }

    public List<Map<String, String>> getListing() {
        return listing;
    }
}
