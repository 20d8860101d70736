// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final Class<?> markerType;
    private final List<Listener> listeners = new ArrayList<>();
    private final Set<Object> registered = new HashSet<>();

    public EventBus(Class<?> markerType) {
        this.markerType = markerType;
    }

    private void checkType(Class<?> eventType) {
        if (markerType != null && !markerType.isAssignableFrom(eventType)) {
            throw new IllegalArgumentException("This bus only accepts subclasses of " + markerType.getName() + ", which " + eventType.getName() + " is not");
        }
    }

    @Override
    public synchronized void register(Object target) {
        if (!registered.add(target)) return;
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        for (Method m : cls.getMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null) continue;
            boolean isStatic = Modifier.isStatic(m.getModifiers());
            if (isStatic != isClass) {
                throw new IllegalArgumentException("@SubscribeEvent method " + m + (isClass
                        ? " must be static: register() was given the class" : " must not be static: register() was given an instance"));
            }
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event argument");
            }
            checkType(params[0]);
            m.setAccessible(true);
            Object receiver = isClass ? null : target;
            // Always passes false for receiveCanceled here, whereas Forge uses the annotation's
            // receiveCanceled setting.
            listeners.add(new Listener(params[0], sub.priority(), false, e -> invoke(m, receiver, e)));
        }
    }

    private static void invoke(Method m, Object receiver, Event e) {
        try {
            m.invoke(receiver, e);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(Consumer<T> consumer) {
        // The event type is not resolved from the lambda, so this listener is offered every posted
        // event until a cast fails (see post); Forge resolves the type when the listener is added
        // and throws if it cannot.
        listeners.add(new Listener(null, EventPriority.NORMAL, false, (Consumer<Event>) consumer));
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        checkType(eventType);
        listeners.add(new Listener(eventType, priority, receiveCancelled, (Consumer<Event>) consumer));
    }

    @Override
    public boolean post(Event event) {
        checkType(event.getClass());
        List<Listener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        copy.sort(Comparator.comparing(l -> l.priority));
        for (Listener l : copy) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            if (l.type != null) {
                if (l.type.isInstance(event)) l.handler.accept(event);
            } else if (!l.rejected.contains(event.getClass())) {
                try {
                    l.handler.accept(event);
                } catch (ClassCastException ex) {
                    // A listener added as a plain Consumer casts the event before its body runs; a cast failing
                    // right there means the listener takes another event type. A cast failing often loses its
                    // stack trace to the JIT; that one is taken as the same mismatch.
                    StackTraceElement[] st = ex.getStackTrace();
                    if (st.length > 0 && !(st[0].getClassName().equals(EventBus.class.getName()) || st[0].getClassName().contains("$$Lambda"))) throw ex;
                    l.rejected.add(event.getClass());
                }
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    private static final class Listener {
        final Class<?> type;
        final EventPriority priority;
        final boolean receiveCanceled;
        final Consumer<Event> handler;
        final Set<Class<?>> rejected = new HashSet<>();

        Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> handler) {
            this.type = type;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.handler = handler;
        }
    }
}
