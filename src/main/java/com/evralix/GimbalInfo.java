package com.evralix;

/**
 * 云台信息
 */
public class GimbalInfo {
}
