/*
 * Pairs an int array with a count that can be lower than the array length.
 */
package cn.belrotor.lnx.gmud.simple.core;

/** 一层地图数据：瓦片或事件编号序列 */
public class TileLayer {
    int[] data;
    int count;
}
