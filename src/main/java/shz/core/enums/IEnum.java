package shz.core.enums;

/**
 * <h1>枚举映射接口</h1>
 * <p>实现该接口的枚举可通过{@link shz.core.AccessibleCacheHelp#enumSet(String)}按类型名获取
 * @param <K> 键类型
 * @param <V> 值类型
 * */
public interface IEnum<K, V> {
}
