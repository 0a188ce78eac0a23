/*
 * Null checks for objects, character sequences and collections.
 */
package shz.core;

import java.util.Collection;

/**
 * <h1>空值辅助助手</h1>
 * */
public final class NullHelp {
    private NullHelp(){throw new IllegalStateException();}

    /**
     * 为null, 或为空或仅含空白的{@link CharSequence}
     * */
    public static boolean isBlank(Object obj){
        // A non-null object that is not a CharSequence, such as 0, is never blank.
        return obj == null || obj instanceof CharSequence && obj.toString().isBlank();
    }

    /**
     * 集合非null且非空
     * */
    public static boolean nonEmpty(Collection<?> collection){
        return collection != null && !collection.isEmpty();
    }
}
