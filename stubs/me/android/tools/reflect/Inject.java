// Stand-in for me.android.tools Inject: fills @Content views and wires @Listener clicks by id name.
package me.android.tools.reflect;

import android.app.Activity;
import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Inject {
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Content {}

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Listener {}

    private static final String SUFFIX = "_OnClick";

    public static void into(final Activity a) {
        try {
            for (Field f : a.getClass().getFields()) {
                if (f.isAnnotationPresent(Content.class)) f.set(a, view(a, f.getName()));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        for (final Method m : a.getClass().getMethods()) {
            String name = m.getName();
            if (!m.isAnnotationPresent(Listener.class) || !name.endsWith(SUFFIX)) continue;
            view(a, name.substring(0, name.length() - SUFFIX.length())).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        m.invoke(a, v);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
    }

    private static View view(Activity a, String idName) {
        return a.findViewById(a.getResources().getIdentifier(idName, "id", a.getPackageName()));
    }
}
