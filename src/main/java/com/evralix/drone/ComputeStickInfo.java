package com.evralix.drone;

/**
 * 计算棒信息
 */
public class ComputeStickInfo {
}
