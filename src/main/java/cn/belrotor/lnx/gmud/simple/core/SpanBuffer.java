/*
 * Holds an int array plus a count of how many entries are in use.
 */
package cn.belrotor.lnx.gmud.simple.core;

class SpanBuffer {

    int[] data;
    int count;
}
