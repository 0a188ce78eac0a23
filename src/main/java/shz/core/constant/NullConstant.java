/*
 * Sentinels meaning "absent" where null cannot be stored; compare them by identity.
 */
package shz.core.constant;

/**
 * <h1>空值常量</h1>
 * <p>用于无法存放null之处的哨兵值
 * */
public final class NullConstant {
    private NullConstant(){throw new IllegalStateException();}

    /**
     * 表征不存在的类型
     * */
    public static final Class<?> CLASS = NullConstant.class;

    /**
     * 表征不存在的对象, 如不给予赋值
     * */
    public static final Object OBJECT = new Object();
}
