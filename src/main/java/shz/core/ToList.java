/*
 * Collects streams into mutable ArrayLists, optionally presized; AccessibleHelp's private collect
 * uses collectArray.
 */
package shz.core;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * <h1>流转列表助手</h1>
 * */
public final class ToList {
    private ToList(){throw new IllegalStateException();}

    /**
     * 收集为指定初始容量的{@link ArrayList}
     * @param stream 流
     * @param size 初始容量
     * */
    public static <T> List<T> explicitCollect(Stream<? extends T> stream, int size){
        // size is only the starting capacity, so more elements still grow the list, and a negative
        // size makes ArrayList throw IllegalArgumentException.
        return stream.collect(Collectors.toCollection(() -> new ArrayList<>(size)));
    }

    /**
     * 收集为{@link ArrayList}
     * */
    public static <T> List<T> collectArray(Stream<? extends T> stream){
        return stream.collect(Collectors.toCollection(ArrayList::new));
    }
}
