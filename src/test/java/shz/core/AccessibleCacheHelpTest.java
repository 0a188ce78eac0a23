/*
 * Checks AccessibleCacheHelp against small fixtures: a class pair with fields, constructors and
 * overload ladders, enums that do or do not implement IEnum or share an interface, and abstract
 * classes binding generic parameters. The tests cover walk order, predicates and limits,
 * closest-overload lookup and invocation, field access, enum lookup by type and by name, and
 * type-variable resolution, including null and empty results.
 */
package shz.core;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import shz.core.constant.NullConstant;
import shz.core.enums.IEnum;

class AccessibleCacheHelpTest {
    interface Colour {}
    enum Red implements Colour, IEnum<String, String> { A, B }
    /**
     * The body on C makes Blue.C.getClass() an anonymous subclass with no enum constants of its
     * own, used in enumSetAndIdentify.
     */
    enum Blue implements Colour { C { } }
    /**
     * Other implements neither IEnum nor Colour, so lookup by name must miss it while
     * enumSets(Other.class) still returns it.
     */
    enum Other { X }

    static class Base<T> implements Supplier<T> {
        int a;
        Base(){}
        public T get(){return null;}
        String take(Object o){return "Object";}
        String take(Number n){return "Number";}
    }

    static class Sub extends Base<Long> {
        /**
         * A static and a final field sit beside plain ones so the function form of setField can be
         * shown to leave them alone.
         */
        static int count;
        final int fixed = 2;
        int b;
        String s = "keep";
        /**
         * take, pair and tri form overload ladders from Object down to Integer for the
         * closest-match checks.
         */
        String take(Integer i){return "Integer";}
        String pair(Object x, Object y){return "OO";}
        String pair(Number x, Object y){return "NO";}
        String pair(Integer x, Object y){return "IO";}
        String tri(Object x, Object y, Object z){return "OOO";}
        String tri(Number x, Object y, Object z){return "NOO";}
        void reset(){b = 0;}
        void fail(){throw new IllegalStateException();}
    }

    /**
     * Fn binds Function's T and R directly, while Cmp binds Comparable's T to a parameterized type
     * to show reduction to the raw class.
     */
    abstract static class Fn implements Function<String, Integer> {}
    abstract static class Cmp implements Comparable<List<String>> {}

    private static List<Class<?>> params(Method m){
        return m == null ? null : List.of(m.getParameterTypes());
    }

    @Test
    void fieldsWalkSubclassFirstWithPredicateAndLimit(){
        // Fields come per class in declaration order, Sub's before Base's, statics included.
        assertEquals(List.of("count", "fixed", "b", "s", "a"), AccessibleCacheHelp.fieldNames(Sub.class));
        // The name filter keeps b and a in that order, and the limit of 1 takes the first.
        assertEquals(List.of("b"), AccessibleCacheHelp.fieldNames(Sub.class, n -> n.length() == 1, 1));
        var ints = AccessibleCacheHelp.fields(Sub.class, f -> f.getType() == int.class, 2);
        // The int fields are count, fixed, b and a; a limit of 2 keeps the first two.
        assertEquals(List.of("count", "fixed"), ints.stream().map(f -> f.getName()).toList());
        assertTrue(AccessibleCacheHelp.fields(null).isEmpty());
    }

    @Test
    void constructorsAndMethodsWalkSubclassFirst(){
        var constructors = AccessibleCacheHelp.constructors(Sub.class);
        // Only Sub's and Base's constructors appear, in that order.
        assertEquals(List.of(Sub.class, Base.class), constructors.stream().map(c -> c.getDeclaringClass()).toList());
        var takes = AccessibleCacheHelp.methods(Sub.class, m -> m.getName().equals("take"));
        // These are Sub's take(Integer) plus Base's take(Object) and take(Number), with the
        // subclass method first.
        assertEquals(3, takes.size());
        assertEquals(Sub.class, takes.get(0).getDeclaringClass());
        // a JDK member closed by the module system stays as it is
        assertFalse(AccessibleCacheHelp.methods(ArrayList.class).isEmpty());
        // size is public, so invoking it works without accessibility being granted.
        assertEquals(0, (int)AccessibleCacheHelp.invoke(new ArrayList<>(), "size"));
    }

    @Test
    void getMethodTakesTheClosestCandidate(){
        assertNotNull(AccessibleCacheHelp.getMethod(Sub.class, "reset"));
        assertNull(AccessibleCacheHelp.getMethod(Sub.class, "nope"));
        // Integer matches exactly; Long skips take(Integer), which cannot accept it, and gets
        // take(Number); String is accepted only by take(Object).
        assertEquals(List.of(Integer.class), params(AccessibleCacheHelp.getMethod(Sub.class, "take", Integer.class)));
        assertEquals(List.of(Number.class), params(AccessibleCacheHelp.getMethod(Sub.class, "take", Long.class)));
        assertEquals(List.of(Object.class), params(AccessibleCacheHelp.getMethod(Sub.class, "take", String.class)));
        assertEquals(List.of(Integer.class, Object.class), params(AccessibleCacheHelp.getMethod(Sub.class, "pair", Integer.class, String.class)));
        assertEquals(List.of(Number.class, Object.class), params(AccessibleCacheHelp.getMethod(Sub.class, "pair", Long.class, String.class)));
        // A candidate with a different parameter count never matches, here or with four arguments
        // for tri.
        assertNull(AccessibleCacheHelp.getMethod(Sub.class, "pair", String.class));
        assertEquals(List.of(Number.class, Object.class, Object.class),
                params(AccessibleCacheHelp.getMethod(Sub.class, "tri", Long.class, String.class, String.class)));
        assertNull(AccessibleCacheHelp.getMethod(Sub.class, "tri", Long.class, String.class, String.class, String.class));
    }

    @Test
    void invokeCallsTheClosestMethodAndWrapsFailures(){
        var sub = new Sub();
        sub.b = 5;
        assertEquals("Number", AccessibleCacheHelp.invoke(sub, "take", Long.class, 1L));
        // The array form passes several parameter types and arguments at once.
        assertEquals("NOO", AccessibleCacheHelp.invoke(sub, "tri", new Class<?>[]{Long.class, String.class, String.class}, new Object[]{1L, "y", "z"}));
        // A void method yields null, and its side effect still happens.
        assertNull(AccessibleCacheHelp.invoke(sub, "reset"));
        assertEquals(0, sub.b);
        // Unlike getMethod, invoke reports a missing method as PRException caused by
        // NoSuchMethodException.
        assertInstanceOf(NoSuchMethodException.class, assertThrows(PRException.class, () -> AccessibleCacheHelp.invoke(sub, "nope")).getCause());
        var e = assertThrows(PRException.class, () -> AccessibleCacheHelp.invoke(sub, "fail"));
        // An exception thrown by the target arrives wrapped twice: PRException, then
        // InvocationTargetException, then the original.
        assertInstanceOf(IllegalStateException.class, ((InvocationTargetException)e.getCause()).getCause());
    }

    @Test
    void getAndSetTheFirstMatchingField(){
        var sub = new Sub();
        AccessibleCacheHelp.setField(sub, f -> f.getName().equals("a"), 7);
        assertEquals(7, sub.a);
        assertEquals(7, (int)AccessibleCacheHelp.getField(sub, f -> f.getName().equals("a")));
        // No matching field or a null object gives null from getField, and setField on a null
        // object returns without throwing.
        assertNull(AccessibleCacheHelp.getField(sub, f -> false));
        assertNull(AccessibleCacheHelp.getField(null, f -> true));
        AccessibleCacheHelp.setField(null, f -> true, 1);
    }

    @Test
    void setFieldByFunctionSkipsStaticFinalAndNullConstant(){
        var sub = new Sub();
        // The function returns NullConstant.OBJECT for s to leave it alone and 9 for the rest; the
        // static count and the final fixed are skipped as well.
        AccessibleCacheHelp.setField(sub, f -> f.getName().equals("s") ? NullConstant.OBJECT : 9);
        assertEquals(9, sub.a);
        assertEquals(9, sub.b);
        assertEquals("keep", sub.s);
        assertEquals(2, sub.fixed);
        assertEquals(0, Sub.count);
    }

    @Test
    void enumSetAndIdentify(){
        assertEquals(List.of(Red.A, Red.B), AccessibleCacheHelp.enumSet(Red.class));
        assertTrue(AccessibleCacheHelp.enumSet((Class<?>)null).isEmpty());
        // Non-enum types and an enum constant's body class both give empty lists rather than null.
        assertTrue(AccessibleCacheHelp.enumSet(String.class).isEmpty());
        assertTrue(AccessibleCacheHelp.enumSet(Blue.C.getClass()).isEmpty());
        // Nested types are identified by binary name, with '$'.
        assertEquals("shz.core.AccessibleCacheHelpTest$Sub", AccessibleCacheHelp.identify(Sub.class));
    }

    @Test
    void getParameterizedTypeCarriesArgumentsUpTheHierarchy(){
        // Fn binds Function<String, Integer>, so R resolves to Integer and T to String.
        assertEquals(Integer.class, AccessibleCacheHelp.getParameterizedType(Fn.class, Function.class, "R"));
        assertEquals(String.class, AccessibleCacheHelp.getParameterizedType(Fn.class, Function.class, "T"));
        // Long travels from Base<Long> up through Base's own T to Supplier's T.
        assertEquals(Long.class, AccessibleCacheHelp.getParameterizedType(Sub.class, Supplier.class, "T"));
        assertEquals(Long.class, AccessibleCacheHelp.getParameterizedType(Sub.class, Base.class, "T"));
        // The argument List<String> is reduced to its raw class List.
        assertEquals(List.class, AccessibleCacheHelp.getParameterizedType(Cmp.class, Comparable.class, "T"));
    }

    @Test
    void getParameterizedTypeIsNullWhereUnresolved(){
        // Base declares T itself, so the variable stays unresolved; Fn never reaches Supplier;
        // Function has no parameter named X.
        assertNull(AccessibleCacheHelp.getParameterizedType(Base.class, Supplier.class, "T"));
        assertNull(AccessibleCacheHelp.getParameterizedType(Fn.class, Supplier.class, "T"));
        assertNull(AccessibleCacheHelp.getParameterizedType(Fn.class, Function.class, "X"));
    }

    @Test
    void enumSetsGathersEveryEnumOfAnInterface(){
        // Constants of every enum implementing Colour are gathered, Blue.C included; a HashSet is
        // used because order is not asserted.
        assertEquals(Set.of(Red.A, Red.B, Blue.C), new HashSet<>(AccessibleCacheHelp.enumSets(Colour.class)));
        // Passing an enum type directly returns just its own constants.
        assertEquals(List.of(Other.X), AccessibleCacheHelp.enumSets(Other.class));
    }

    @Test
    void enumSetByTypeName(){
        // An IEnum enum is found by simple name or by binary name.
        assertEquals(List.of(Red.A, Red.B), AccessibleCacheHelp.enumSet("Red"));
        assertEquals(List.of(Red.A, Red.B), AccessibleCacheHelp.enumSet(Red.class.getName()));
        // Null, blank and unknown names, and Other, which lacks IEnum, all give empty lists; each
        // name serves as the failure message.
        for(var name : new String[]{null, " ", "Nope", "Other", Other.class.getName(), "no.such.Type"}){
            assertTrue(AccessibleCacheHelp.enumSet(name).isEmpty(), name);
        }
    }
}
