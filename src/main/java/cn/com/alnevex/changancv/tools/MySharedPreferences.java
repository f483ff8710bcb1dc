package cn.com.alnevex.changancv.tools;

/** The fence screens keep a field of this type and never use it; it has no members. */
public class MySharedPreferences {
}
