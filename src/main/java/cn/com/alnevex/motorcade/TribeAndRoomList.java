/*
 * Empty class; it declares no members and has no behaviour of its own.
 */
package cn.com.alnevex.motorcade;

public class TribeAndRoomList {
}
