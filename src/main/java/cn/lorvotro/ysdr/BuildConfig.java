package cn.lorvotro.ysdr;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
