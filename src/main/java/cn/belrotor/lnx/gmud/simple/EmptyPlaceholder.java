/*
 * An empty package-private class with no members or behavior.
 */
package cn.belrotor.lnx.gmud.simple;

class EmptyPlaceholder {
}
