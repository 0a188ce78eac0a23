/*
 * Turns a binary class name into a Class without initialising it, giving null on any load failure.
 */
package shz.core.cl;

/**
 * <h1>类加载辅助助手</h1>
 * */
public final class ClassLoaderHelp {
    private ClassLoaderHelp(){throw new IllegalStateException();}

    /**
     * 通过线程上下文类加载器（不存在时使用本类的类加载器）加载类型, 不进行初始化
     * @param name 类型的二进制名
     * @return 若不存在或无法加载则为null
     * */
    public static Class<?> load(String name){
        var loader = Thread.currentThread().getContextClassLoader();
        try{
            // Not initialising keeps static initialisers from running during class-path scans;
            // catching LinkageError also turns classes with broken dependencies into null.
            return Class.forName(name, false, loader == null ? ClassLoaderHelp.class.getClassLoader() : loader);
        }catch(ClassNotFoundException | LinkageError e){
            return null;
        }
    }
}
