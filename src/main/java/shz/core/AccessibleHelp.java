/*
 * Reflection primitives that make members accessible, filter and cap lists, and choose the most
 * specific overload among candidate parameter lists. They also read and write fields, rethrowing
 * checked exceptions as PRException, list enum constants, resolve a generic type variable through
 * the type hierarchy and scan the class path. getParameterizedType0 drives the recursive
 * typeArgument, and getClasses feeds loaded classes through the private stream collect, which
 * builds lists with ToList.
 */
package shz.core;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import shz.core.cl.ClassLoaderHelp;

/**
 * <h1>访问辅助助手</h1>
 * <p>{@link AccessibleCacheHelp}的无缓存实现
 * */
public final class AccessibleHelp {
    private AccessibleHelp(){throw new IllegalStateException();}

    /**
     * 使成员可访问（跳过检查）, 模块系统未开放的成员保持原样
     * */
    public static <T extends AccessibleObject> T accessible(T t){
        // The boolean from trySetAccessible is ignored, so a later get or set on a closed member
        // can still fail with IllegalAccessException, which getField and setField wrap.
        t.trySetAccessible();
        return t;
    }

    /**
     * 按顺序过滤列表
     * @param list 列表
     * @param predicate 过滤函数, null则不过滤
     * @param limit 需要获取的元素数, &lt;= 0则不限
     * @return 无需过滤或截取时返回列表本身
     * */
    public static <T> List<T> collect(List<T> list, Predicate<? super T> predicate, int limit){
        // This path hands back the input list, so changing the result changes the input; three
        // elements with limit 3 take it, while limit 2 builds a new list.
        if(predicate == null && (limit <= 0 || limit >= list.size())) return list;
        return collect(list.stream(), predicate, limit);
    }

    private static <T> List<T> collect(Stream<T> stream, Predicate<? super T> predicate, int limit){
        if(predicate != null) stream = stream.filter(predicate);
        // The filter runs before limit, so the limit counts matching elements only; the result is
        // always a fresh ArrayList.
        return ToList.collectArray(limit > 0 ? stream.limit(limit) : stream);
    }

    /**
     * 获取最接近匹配的参数类型列表索引
     * <p>依次遍历, 当前参数类型均为后者对应参数类型的父类型或接口时取后者, 完全匹配时停止
     * @param psa 候选参数类型列表
     * @param ptypes 传入参数类型
     * */
    public static int match(Class<?>[][] psa, Class<?>... ptypes){
        // idx is the best row so far. Row i replaces it only when each best entry, up to
        // ptypes.length, is a supertype of row i's entry, so unrelated rows are skipped and
        // earlier rows win ties. Rows are compared only with each other, so each must already
        // accept ptypes and hold at least ptypes.length entries; an empty psa still gives 0.
        // Example: rows [Object,Object], [Number,Object], [Integer,Object] for [Integer,String]
        // move idx 0, 1, 2.
        var idx = 0;
        for(var i = 1; i < psa.length && !Arrays.equals(psa[idx], ptypes); i++){
            var j = 0;
            while(j < ptypes.length && psa[idx][j].isAssignableFrom(psa[i][j])) j++;
            if(j == ptypes.length) idx = i;
        }
        return idx;
    }

    /**
     * 获取对象的字段值
     * */
    @SuppressWarnings("unchecked")
    public static <T> T getField(Field field, Object obj){
        try{
            // For a static field obj is ignored; the cast is unchecked, so a wrong T surfaces as
            // ClassCastException where the caller uses the value.
            return (T)field.get(obj);
        }catch(IllegalAccessException e){
            throw PRException.of(e);
        }
    }

    /**
     * 设置对象的字段值
     * */
    public static void setField(Field field, Object obj, Object value){
        try{
            // Only IllegalAccessException is wrapped; an IllegalArgumentException from Field.set,
            // such as for a mismatched value, propagates as is.
            field.set(obj, value);
        }catch(IllegalAccessException e){
            throw PRException.of(e);
        }
    }

    /**
     * 获取枚举类型中的所有枚举项, 按声明顺序
     * @return 非枚举类型（如{@link Enum}本身, 带类体的枚举项类型）返回空列表
     * */
    public static List<?> enumSet(Class<?> cls){
        var constants = cls.getEnumConstants();
        // Arrays.asList gives a fixed-size list and emptyList is immutable, so callers cannot add
        // to either.
        return constants == null ? Collections.emptyList() : Arrays.asList(constants);
    }

    /**
     * 获取类型标识, 即二进制名
     * */
    public static String identify(Class<?> cls){
        // Nested types use '$', e.g. shz.core.AccessibleCacheHelpTest$Sub, the form
        // ClassLoaderHelp.load takes.
        return cls.getName();
    }

    /**
     * 获取类型在泛型父类型或接口中指定类型变量的实际类型
     * @return 无法确定时为null
     * */
    public static Class<?> getParameterizedType0(Class<?> cls, Class<?> superOrInterface, String typeParamName){
        // A name matching none of superOrInterface's type parameters, such as X for Function,
        // gives null without walking the hierarchy.
        var type = Arrays.stream(superOrInterface.getTypeParameters()).filter(v -> v.getName().equals(typeParamName))
                .findFirst().map(v -> typeArgument(cls, superOrInterface, v)).orElse(null);

        // A result still a TypeVariable, as when cls itself declares it, becomes null; a
        // parameterized argument is cut to its raw class, e.g. Comparable<List<String>> gives
        // List.
        if(type instanceof Class) return (Class<?>)type;
        return type instanceof ParameterizedType ? (Class<?>)((ParameterizedType)type).getRawType() : null;
    }

    /**
     * 自type逐级向上查找至target, 返回类型变量variable所对应的类型
     * @return 未能到达target时为null
     * */
    private static Type typeArgument(Type type, Class<?> target, TypeVariable<?> variable){
        // A parameterized step resolves on its raw class first, then swaps a variable of that raw
        // class for its actual argument. Trace for Sub and Supplier's T: Base<Long> to raw Base,
        // then Supplier<T> to raw Supplier, which is the target and returns Supplier's T.
        // Supplier<T> turns that into Base's T, and Base<Long> turns that into Long.
        if(type instanceof ParameterizedType){
            var raw    = (Class<?>)((ParameterizedType)type).getRawType();
            var result = typeArgument(raw, target, variable);

            // 将raw的类型变量替换为其实际类型
            if(!(result instanceof TypeVariable) || ((TypeVariable<?>)result).getGenericDeclaration() != raw) return result;
            // The variable's position among raw's parameters picks the actual argument at the same
            // index.
            return ((ParameterizedType)type).getActualTypeArguments()[Arrays.asList(raw.getTypeParameters()).indexOf(result)];
        }
        // Reaching the target returns the variable itself so each caller on the way back can
        // substitute it.
        if(type == target) return variable;

        var cls = (Class<?>)type;
        // The superclass is tried before the interfaces, which go in declaration order, and the
        // first branch reaching target wins; a null superclass, as for interfaces and Object, is
        // dropped, and no match gives null.
        return Stream.concat(Stream.of(cls.getGenericSuperclass()), Arrays.stream(cls.getGenericInterfaces()))
                .filter(Objects::nonNull)
                .map(t -> typeArgument(t, target, variable))
                .filter(Objects::nonNull)
                .findFirst().orElse(null);
    }

    /**
     * 获取类路径（java.class.path）下的类型, 不进行初始化, 无法加载的类型将被忽略
     * @param predicate 过滤函数, null则不过滤
     * @param limit 需要获取的类型数, &lt;= 0则不限
     * */
    public static List<Class<?>> getClasses(Predicate<Class<?>> predicate, int limit){
        List<String> names = new ArrayList<>();
        // Directory names are made relative with '/' separators so they look like jar entry names;
        // entries that are neither directory nor file are skipped, and one IOException aborts the
        // scan.
        for(var entry : System.getProperty("java.class.path").split(File.pathSeparator)){
            var path = Path.of(entry);
            try{
                if(Files.isDirectory(path)){
                    try(var walk = Files.walk(path)){
                        walk.map(p -> path.relativize(p).toString().replace(File.separatorChar, '/')).forEach(names::add);
                    }
                }else if(Files.isRegularFile(path)){
                    try(var jar = new JarFile(path.toFile())){
                        jar.stream().map(JarEntry::getName).forEach(names::add);
                    }
                }
            }catch(IOException e){
                throw PRException.of(e);
            }
        }

        // Dropping the 6-character ".class" suffix and turning '/' into '.' gives the binary name,
        // e.g. shz/core/NullHelp.class becomes shz.core.NullHelp; unloadable names give null and
        // are dropped, and a positive limit stops loading once enough matches pass.
        return collect(names.stream()
                .filter(n -> n.endsWith(".class") && !n.endsWith("module-info.class") && !n.endsWith("package-info.class"))
                .<Class<?>>map(n -> ClassLoaderHelp.load(n.substring(0, n.length() - 6).replace('/', '.')))
                .filter(Objects::nonNull), predicate, limit);
    }

    /**
     * 获取类路径下cls的子类型或实现类（不含cls本身）
     * */
    public static List<Class<?>> getChildClasses(Class<?> cls, int limit){
        // Interfaces extending cls count as children too, since isAssignableFrom covers them.
        return getClasses(c -> c != cls && cls.isAssignableFrom(c), limit);
    }
}
