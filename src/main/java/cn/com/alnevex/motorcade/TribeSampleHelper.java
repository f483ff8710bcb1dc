/*
 * Declares an empty helper class that has no fields or methods.
 */
package cn.com.alnevex.motorcade;

public class TribeSampleHelper {
}
