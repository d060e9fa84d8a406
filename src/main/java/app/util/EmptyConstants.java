package app.util;

/**
 * 空常量类
 */
public final class EmptyConstants {
}
