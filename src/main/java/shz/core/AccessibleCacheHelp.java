package shz.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import shz.core.cl.ClassLoaderHelp;
import shz.core.constant.NullConstant;
import shz.core.enums.IEnum;

/**
 * <h1>缓存访问辅助助手</h1>
 * */
public final class AccessibleCacheHelp {
    private AccessibleCacheHelp(){throw new IllegalStateException();}

    // ------------------------------------------------ 泛型类型
    /**
     * 泛型类型缓存
     * <pre>
     *     类型 -- 泛型父类型或接口 -- 泛型返回类型缓存
     * </pre>
     * */
    private static final Map<Class<?>, Map<Class<?>, Map<String, Class<?>>>>
                             PARAMETERIZED_TYPE_CACHE = new ConcurrentHashMap<>(128);

    /**
     * 获取类型在泛型父类型或接口中指定类型变量的实际类型, 获取结果将被缓存, 下次调用无需经历获取过程, 而是直接返回结果
     * @param cls 类型
     * @param superOrInterface 泛型父类型或接口
     * @param typeParamName 泛型返回类型变量名
     * @param <T> 泛型类型
     * @return 返回类型
     * */
    public static <T> Class<T> getParameterizedType(Class<?> cls, Class<?> superOrInterface, String typeParamName){
        var typeParamNameMap = PARAMETERIZED_TYPE_CACHE.computeIfAbsent(cls, k -> new ConcurrentHashMap<>(128));
        var clsMap           = typeParamNameMap.computeIfAbsent(superOrInterface, k -> new ConcurrentHashMap<>(128));
        // The cache is nested three levels deep, by class, then by supertype, then by type
        // variable name, so each combination is resolved only once. A lookup that resolves to
        // null is returned as null and not cached, since ConcurrentHashMap records no null value.
        return (Class<T>)clsMap.computeIfAbsent(typeParamName, k -> AccessibleHelp.getParameterizedType0(cls, superOrInterface, typeParamName));
    }
    // ------------------------------------------------

    // ------------------------------------------------ class Identify
    /**
     * identify缓存
     * */
    private static final Map<Class<?>, String> IDENTIFY_CACHE = new ConcurrentHashMap<>(128);

    /**
     * 获取类型标识, 结果将被缓存
     * */
    public static String identify(Class<?> cls){
        return IDENTIFY_CACHE.computeIfAbsent(cls, k -> AccessibleHelp.identify(cls));
    }
    // ------------------------------------------------

    // ------------------------------------------------ Field
    /**
     * 字段缓存
     * */
    private static final Map<Class<?>, List<Field>> FIELD_CACHE = new ConcurrentHashMap<>(128);

    /**
     * 通过对象类型获取字段, 字段将自动可访问（跳过检查）
     * <p>该方法所得列表应始终视为不可修改
     * @param cls 类型
     * @param predicate 过滤函数
     * @param limit 需要获取的字段数, &lt;= 0则不限
     * @return 当对象无父类且不存在字段时将返回空的{@link List}, 而有父类字段则将逐级向上查找
     * */
    public static List<Field> fields(Class<?> cls, Predicate<Field> predicate, int limit){
        if(cls == null) return Collections.emptyList();

        // The whole hierarchy is cached per class, and predicate and limit are applied afterwards.
        // That way one cache entry serves every filter.
        var result = FIELD_CACHE.computeIfAbsent(cls, k -> {
            List<Field> fields = new LinkedList<>();
            Class<?>    cur    = cls;

            // 适应级联继承字段
            do {
                // Each field is made accessible once when it is cached, so later reads and writes
                // skip the access check.
                Arrays.stream(cur.getDeclaredFields()).map(AccessibleHelp::accessible).forEach(fields::add);
                cur = cur.getSuperclass();
            }while(cur != null && cur != Object.class);

            // The result is copied from the LinkedList into an ArrayList so that get(i) calls by
            // callers are constant time. An empty result shares Collections.emptyList().
            return fields.isEmpty() ? Collections.emptyList() : new ArrayList<>(fields);
        });

        return AccessibleHelp.collect(result, predicate, limit);
    }

    /**
     * @see #fields(Class, Predicate, int)
     * */
    public static List<Field> fields(Class<?> cls, Predicate<Field> predicate){
        return fields(cls, predicate, 0);
    }

    /**
     * @see #fields(Class, Predicate, int)
     * */
    public static List<Field> fields(Class<?> cls){
        return fields(cls, null, 0);
    }
    // ------------------------------------------------

    // ------------------------------------------------ Field Name
    /**
     * 获取字段名集合
     * */
    public static List<String> fieldNames(Class<?> cls, Predicate<String> predicate, int limit){
        var fields = fields(cls);
        if(fields.isEmpty()) return Collections.emptyList();

        Stream<String> stream;
        if(predicate == null) stream = fields.stream().map(Field::getName);
        else                  stream = fields.stream().map(Field::getName).filter(predicate);

        // When a limit is set, the stream is cut to that limit, and the limit also serves as the
        // capacity of the collected list.
        if(limit > 0) return ToList.explicitCollect(stream.limit(limit), limit);

        return ToList.collectArray(stream);
    }

    /**
     * @see #fieldNames(Class, Predicate, int)
     * */
    public static List<String> fieldNames(Class<?> cls, Predicate<String> predicate){
        return fieldNames(cls, predicate, 0);
    }

    /**
     * @see #fieldNames(Class, Predicate, int)
     * */
    public static List<String> fieldNames(Class<?> cls){
        return fieldNames(cls, null, 0);
    }
    // ------------------------------------------------

    // ------------------------------------------------ Constructor
    /**
     * 构造函数缓存
     * */
    private static final Map<Class<?>, List<Constructor<?>>> CONSTRUCTOR_CACHE = new ConcurrentHashMap<>(128);

    /**
     * 通过对象类型获取构造函数, 构造函数将自动可访问（跳过检查）
     * <p>该方法所得列表应始终视为不可修改
     * @param cls 类型
     * @param predicate 过滤函数
     * @param limit 需要获取的构造函数数, &lt;= 0则不限
     * @return 当对象无父类且不存在构造函数时将返回空的{@link List}, 而有父类方法则级联向上查找
     * */
    public static List<Constructor<?>> constructors(Class<?> cls, Predicate<Constructor<?>> predicate, int limit){
        if(cls == null) return Collections.emptyList();

        var result = CONSTRUCTOR_CACHE.computeIfAbsent(cls, k -> {
            List<Constructor<?>> constructors = new LinkedList<>();
            Class<?>             cur          = cls;

            // 适应级联继承构造函数
            do {
                // Superclass constructors are gathered too, so the list can hold constructors that
                // cannot create cls itself.
                Arrays.stream(cur.getDeclaredConstructors()).map(AccessibleHelp::accessible).forEach(constructors::add);
                cur = cur.getSuperclass();
            }while(cur != null && cur != Object.class);

            return constructors.isEmpty() ? Collections.emptyList() : new ArrayList<>(constructors);
        });

        return AccessibleHelp.collect(result, predicate, limit);
    }

    /**
     * @see #constructors(Class, Predicate, int)
     * */
    public static List<Constructor<?>> constructors(Class<?> cls, Predicate<Constructor<?>> predicate){
        return constructors(cls, predicate, 0);
    }

    /**
     * @see #constructors(Class, Predicate, int)
     * */
    public static List<Constructor<?>> constructors(Class<?> cls){
        return constructors(cls, null, 0);
    }
    // ------------------------------------------------

    // ------------------------------------------------ Method
    /**
     * 方法缓存
     * */
    private static final Map<Class<?>, List<Method>> METHOD_CACHE = new ConcurrentHashMap<>(128);

    /**
     * 通过对象类型获取方法, 方法将自动可访问（跳过检查）
     * <p>该方法所得列表应始终视为不可修改
     * @param cls 类型
     * @param predicate 过滤函数
     * @param limit 需要获取的方法数, &lt;= 0则不限
     * @return 当对象无父类且不存在方法时将返回空的{@link List}, 而有父类方法则级联向上查找
     * */
    public static List<Method> methods(Class<?> cls, Predicate<Method> predicate, int limit){
        if(cls == null) return Collections.emptyList();

        var result = METHOD_CACHE.computeIfAbsent(cls, k -> {
            List<Method> methods = new LinkedList<>();
            Class<?>     cur     = cls;

            // 适应级联继承方法
            do {
                // getDeclaredMethods covers every access level but not inherited interface default
                // methods. Overridden methods appear once per declaring class, with the subclass
                // version first.
                Arrays.stream(cur.getDeclaredMethods()).map(AccessibleHelp::accessible).forEach(methods::add);
                cur = cur.getSuperclass();
            }while(cur != null && cur != Object.class);

            return methods.isEmpty() ? Collections.emptyList() : new ArrayList<>(methods);
        });

        return AccessibleHelp.collect(result, predicate, limit);
    }

    /**
     * @see #methods(Class, Predicate, int)
     * */
    public static List<Method> methods(Class<?> cls, Predicate<Method> predicate){
        return methods(cls, predicate, 0);
    }

    /**
     * @see #methods(Class, Predicate, int)
     * */
    public static List<Method> methods(Class<?> cls){
        return methods(cls, null, 0);
    }

    /**
     * 根据方法名获取方法, 无参
     * */
    public static Method getMethod(Class<?> cls, String methodName){
        // The limit of 1 combined with the method order returns the most derived no-argument
        // method with this name.
        List<Method> methods = methods(cls, m -> (m.getName().equals(methodName) && m.getParameterCount() == 0), 1);
        return methods.isEmpty() ? null : methods.get(0);
    }

    /**
     * 根据方法名获取方法, 单参
     * <p>所有参数类型必须是传入类型的父类型或接口, 取最接近的或完全匹配的
     * @param cls 对象类型
     * @param methodName 方法名
     * @param ptype 参数类型
     * @return 若不存在则为null
     * */
    public static Method getMethod(Class<?> cls, String methodName, Class<?> ptype){
        // 第一次过滤出所有目标方法集合
        var methods = methods(cls, m -> {
            if(!m.getName().equals(methodName)) return false;

            var ptypes = m.getParameterTypes();
            // A method matches when its parameter type can accept ptype, meaning it is the same
            // type or a supertype of it.
            return ptypes.length == 1 && ptypes[0].isAssignableFrom(ptype);
        });
        if(methods.isEmpty()) return null;
        else if(methods.size() == 1) return methods.get(0);

        // 第二次进行最接近匹配
        var pa  = methods.stream().map(m -> m.getParameterTypes()[0]).toArray(Class<?>[]::new);
        var idx = 0;
        // Walks the candidates in order and moves idx to a later parameter type whenever that type
        // is a subtype of the current one, so idx ends on the most specific type seen. It stops
        // early once pa[idx] equals ptype exactly. Example: for ptype Integer with candidates
        // Object, Number, Integer, idx goes 0 to 1 to 2. Types that are not related to each other
        // do not move idx, so the result depends on list order.
        for(var i = 1; i < pa.length && pa[idx] != ptype; i++){
            if(pa[idx].isAssignableFrom(pa[i])) idx = i;
        }

        return methods.get(idx);
    }

    /**
     * 根据方法名获取方法, 两个参数
     * <p>所有参数类型必须是传入类型的父类型或接口, 取最接近的或完全匹配的
     * @param cls 对象类型
     * @param methodName 方法名
     * @param ptype1 参数类型1
     * @param ptype2 参数类型2
     * @return 若不存在则为null
     * */
    public static Method getMethod(Class<?> cls, String methodName, Class<?> ptype1, Class<?> ptype2){
        // 第一次过滤出所有目标方法集合
        var methods = methods(cls, m -> {
            if(!m.getName().equals(methodName)) return false;

            var ptypes = m.getParameterTypes();
            return ptypes.length == 2
                    && ptypes[0].isAssignableFrom(ptype1)
                    && ptypes[1].isAssignableFrom(ptype2);
        });
        if(methods.isEmpty()) return null;
        else if(methods.size() == 1) return methods.get(0);

        // 第二次进行最接近匹配
        var psa = methods.stream().map(Method::getParameterTypes).toArray(Class[][]::new);
        return methods.get(AccessibleHelp.match(psa, ptype1, ptype2));
    }

    /**
     * 根据方法名获取方法, 多个参数
     * <p>所有参数类型必须是传入类型的父类型或接口, 取最接近的或完全匹配的
     * @param cls 对象类型
     * @param methodName 方法名
     * @param ptypes 参数类型列表
     * @return 若不存在则为null
     * */
    public static Method getMethod(Class<?> cls, String methodName, Class<?>... ptypes){
        // 第一次过滤出所有目标方法集合
        var methods = methods(cls, m -> {
            if(!m.getName().equals(methodName)) return false;

            var pTypes = m.getParameterTypes();
            // The parameter count must match exactly, so varargs methods match only when their
            // array type is passed explicitly.
            if(pTypes.length != ptypes.length) return false;
            for(var i = 0; i < pTypes.length; i++){
                if(!pTypes[i].isAssignableFrom(ptypes[i])) return false;
            }
            return true;
        });
        if(methods.isEmpty()) return null;
        else if(methods.size() == 1) return methods.get(0);

        // 第二次进行最接近匹配
        var psa = methods.stream().map(Method::getParameterTypes).toArray(Class[][]::new);
        return methods.get(AccessibleHelp.match(psa, ptypes));
    }
    // ------------------------------------------------

    // ------------------------------------------------ Enum
    /**
     * Enum缓存
     * */
    private static final Map<Class<?>, List<?>> ENUM_CACHE = new ConcurrentHashMap<>(128);

    /**
     * 获取枚举类型中的所有枚举项
     * @param cls 类型
     * @param <T> 枚举类型
     */
    @SuppressWarnings("unchecked")
    public static <T extends Enum<T>> List<T> enumSet(Class<?> cls){
        // A class that is not an enum, or a null class, returns an empty list and is not cached.
        if(cls == null || !Enum.class.isAssignableFrom(cls)) return Collections.emptyList();
        return (List<T>)ENUM_CACHE.computeIfAbsent(cls, k -> AccessibleHelp.enumSet(cls));
    }

    /**
     * 获取接口的所有包装枚举集合
     * <p>调用该方法能够获取由接口衍生的具体实现枚举项集合
     * @param cls 接口类型, 如果传入类型为非接口的枚举类型则返回{@link #enumSet(Class)}结果
     * @param <S> 接口类型
     * @return 如果{@link Class}为null的情况将返回空{@link List}
     * */
    @SuppressWarnings("unchecked")
    public static <S> List<S> enumSets(Class<S> cls){
        if(cls == null) return Collections.emptyList();

        // 传入类型为非接口类型, 可能为具体实现类, 以便枚举集合
        if(!Modifier.isInterface(cls.getModifiers())) return (List<S>)enumSet(cls);

        // This shares ENUM_CACHE with enumSet(Class), keyed by the interface class itself. The two
        // keys never collide, because enumSet caches only enum classes and this path caches only
        // interfaces.
        return (List<S>)ENUM_CACHE.computeIfAbsent(cls,
            k -> ToList.collectArray(AccessibleHelp.getChildClasses(cls, 0).parallelStream()
                        .map(AccessibleHelp::enumSet)
                        .filter(NullHelp::nonEmpty)
                        .flatMap(Collection::stream))
        );
    }

    // ------------------------------------------------ IEnum
    /**
     * IEnum类型缓存
     * <pre>
     *     key 类型名或简单类名
     *   value 枚举类或NullConstant.CLASS
     * </pre>
     * */
    private static final Map<String, Class<?>> ENUM_TYPE_CLASS_CACHE = new ConcurrentHashMap<>(128);

    /**
     * 获取{@link IEnum}实现枚举的映射
     * <pre>
     *     如未找到或传入为Null则返回空列表
     * </pre>
     * @param <E> {@link Enum}实现类
     * @param <T> IEnum映射接口
     * @param typeName 枚举类资源类型或简单类名, 后者将随机获取第一个, 故不保证运行时不变, 建议通过类型配置, 即{@link Class#getName()}
     * @return 枚举集合
     * */
    @SuppressWarnings("unchecked")
    public static <E extends Enum<E>, T extends IEnum<?, ?>> List<T> enumSet(String typeName){
        if(NullHelp.isBlank(typeName)) return Collections.emptyList();

        var resultCls = ENUM_TYPE_CLASS_CACHE.computeIfAbsent(typeName, k -> {
            Class<?> cls;

            // A name containing a dot past its first character is treated as a fully qualified
            // name and loaded directly. Any other name is matched against simple class names, and
            // only the first IEnum class found is taken.
            if(typeName.indexOf(".") > 0) cls = ClassLoaderHelp.load(typeName);
            else {
                var classes = AccessibleHelp
                        .getClasses(c -> IEnum.class.isAssignableFrom(c) && c.getSimpleName().equals(typeName), 1);

                if(classes.isEmpty()) cls = null;
                else cls = classes.get(0);
            }

            // A class loaded by its full name may not implement IEnum, so it is mapped to the
            // sentinel just like a miss.
            return cls == null || !IEnum.class.isAssignableFrom(cls)
                   ? NullConstant.CLASS
                   : cls;
        });

        // NullConstant.CLASS is stored as a sentinel when no class matches, because
        // ConcurrentHashMap cannot hold a null value. That way a miss is cached too, and the class
        // search does not run again for the same name.
        if(resultCls == NullConstant.CLASS) return Collections.emptyList();

        List<E> ts = enumSet(resultCls);
        if(ts.isEmpty()) return Collections.emptyList();

        // The enum constants are cast unchecked to T. This holds because the class has already
        // been checked to implement IEnum.
        return ToList.explicitCollect(ts.stream().map(e -> (T)e), ts.size());
    }
    // ------------------------------------------------

    // ------------------------------------------------ Invoke
    /**
     * 调用、激活方法, 要求无参
     * @param receiver 方法接收者
     * @param methodName 方法名
     * @param <T> 接收者类型
     * @param <U> 返回值类型
     * */
    public static <T, U> U invoke(T receiver, String methodName){
        // A null receiver throws NullPointerException here. The lookup uses the runtime class, not
        // the static type T.
        var method = getMethod(receiver.getClass(), methodName);
        if(method == null) throw PRException.of(new NoSuchMethodException());

        try{
            // For a void method, null is returned explicitly instead of passing along the invoke
            // result.
            if(method.getReturnType() == void.class){
                method.invoke(receiver);
                return null;
            }

            return (U)method.invoke(receiver);
        }catch(IllegalAccessException | InvocationTargetException e){
            // A checked reflection failure, including an exception thrown by the invoked method,
            // is wrapped into PRException so that callers need no throws clause.
            throw PRException.of(e);
        }
    }

    /**
     * 调用、激活方法, 要求单个参数
     * @param receiver 方法接收者
     * @param methodName 方法名
     * @param <T> 接收者类型
     * @param <U> 返回值类型
     * */
    public static <T, U> U invoke(T receiver, String methodName, Class<?> ptype, Object arg){
        var method = getMethod(receiver.getClass(), methodName, ptype);
        if(method == null) throw PRException.of(new NoSuchMethodException());

        try{
            if(method.getReturnType() == void.class){
                method.invoke(receiver, arg);
                return null;
            }

            return (U)method.invoke(receiver, arg);
        }catch(IllegalAccessException | InvocationTargetException e){
            throw PRException.of(e);
        }
    }

    /**
     * 调用、激活方法, 要求多个参数
     * @param receiver 方法接收者
     * @param methodName 方法名
     * @param <T> 接收者类型
     * @param <U> 返回值类型
     * */
    public static <T, U> U invoke(T receiver, String methodName, Class<?>[] ptypes, Object[] args){
        var method = getMethod(receiver.getClass(), methodName, ptypes);
        if(method == null) throw PRException.of(new NoSuchMethodException());

        try{
            if(method.getReturnType() == void.class){
                method.invoke(receiver, args);
                return null;
            }

            return (U)method.invoke(receiver, args);
        }catch(IllegalAccessException | InvocationTargetException e){
            throw PRException.of(e);
        }
    }
    // ------------------------------------------------

    // ------------------------------------------------ 反射字段代理
    /**
     * 获取obj中, predicate过滤得到的第一个满足的字段值, 如果不存在则返回null
     * @param obj 目标对象
     * @param predicate 字段过滤函数
     * @param <T> 字段类型
     * */
    public static <T> T getField(Object obj, Predicate<Field> predicate){
        if(obj == null) return null;

        // A limit of 1 picks the most derived field that satisfies predicate, following the
        // subclass-first order of fields.
        var fields = fields(obj.getClass(), predicate, 1);
        if(fields.isEmpty()) return null;

        return AccessibleHelp.getField(fields.get(0), obj);
    }

    /**
     * 设置obj中, predicate过滤得到的第一个满足的字段
     * @param obj 目标对象
     * @param predicate 字段过滤函数
     * @param value 字段值
     * */
    public static void setField(Object obj, Predicate<Field> predicate, Object value){
        if(obj == null) return;

        var fields = fields(obj.getClass(), predicate, 1);
        if(fields.isEmpty()) return;

        AccessibleHelp.setField(fields.get(0), obj, value);
    }

    /**
     * 设置obj, 过滤非{@link Modifier#STATIC}和非{@link Modifier#FINAL}字段
     * <p>通过限制条件赋予对应值, func.apply(字段)可以返回{@link NullConstant#OBJECT}表征不给予赋值
     * @param obj   需要被赋值的对象
     * @param func  给予值提供函数, 提供字段进行判断
     * */
    public static void setField(Object obj, Function<Field, Object> func){
        if(NullHelp.isBlank(obj) || func == null) return;

        // Static and final fields are left out, so func is called only for instance fields that
        // can be assigned.
        var fields = fields(obj.getClass(), f -> !Modifier.isStatic(f.getModifiers())
                && !Modifier.isFinal(f.getModifiers()));
        if(fields.isEmpty()) return;

        fields.forEach(f -> {
            var value = func.apply(f);
            // NullConstant.OBJECT means to skip this field. A null return is still written as
            // null.
            if(value == NullConstant.OBJECT) return;

            AccessibleHelp.setField(f, obj, value);
        });
    }
    //-------------------------------------------------
}
