/*
 * Public class with no fields or methods.
 */
package cn.com.alnevex.motorcade;

public class LoginSampleHelper {
}
