/*
 * Uses the reflection helpers from a caller's side. It lists User's fields and calls the show
 * overload that best fits Integer. It fills User's fields through a function, looks enums up by
 * name and by interface, and resolves Base's type variable for User.
 */
import java.util.function.Supplier;

import shz.core.AccessibleCacheHelp;
import shz.core.constant.NullConstant;
import shz.core.enums.IEnum;

/**
 * <h1>示例</h1>
 * <p>以调用方身份使用构建好的库
 * */
public class Example {
    interface Named {}

    /**
     * Implementing IEnum lets enumSet find Level by its simple name; Colour, without it, is
     * reached here only through enumSets(Named).
     */
    enum Level implements Named, IEnum<String, Integer> { LOW, HIGH }

    enum Colour implements Named { RED }

    static class Base<T> implements Supplier<T> {
        int id;
        public T get(){return null;}
        String show(Object o){return "show(Object) " + o;}
    }

    static class User extends Base<String> {
        String name = "kept";
        int age;
        String show(Number n){return "show(Number) " + n;}
    }

    public static void main(String[] args){
        var user = new User();
        System.out.println("field names: " + AccessibleCacheHelp.fieldNames(User.class));

        // Integer fits User's show(Number) more closely than the inherited show(Object), so that
        // overload is returned and then invoked with 42.
        var method = AccessibleCacheHelp.getMethod(User.class, "show", Integer.class);
        System.out.println("closest for Integer: " + method + " -> " + AccessibleCacheHelp.invoke(user, "show", Integer.class, 42));

        // Returning NullConstant.OBJECT for name leaves it holding "kept", while the other
        // instance fields, id and age, are set to 7.
        AccessibleCacheHelp.setField(user, f -> f.getName().equals("name") ? NullConstant.OBJECT : 7);
        System.out.println("setField: id=" + user.id + ", age=" + user.age + ", name=" + user.name);

        System.out.println("enumSet(\"Level\"): " + AccessibleCacheHelp.enumSet("Level"));
        System.out.println("enumSets(Named): " + AccessibleCacheHelp.enumSets(Named.class));
        System.out.println("T of Base for User: " + AccessibleCacheHelp.getParameterizedType(User.class, Base.class, "T"));
    }
}
