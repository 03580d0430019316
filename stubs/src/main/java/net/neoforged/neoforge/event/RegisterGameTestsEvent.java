// Stand-in for the host's net.neoforged.neoforge.event.RegisterGameTestsEvent: collects the classes that
// hold game tests.
package net.neoforged.neoforge.event;

import java.util.LinkedHashSet;
import java.util.Set;

import net.neoforged.bus.api.Event;

public class RegisterGameTestsEvent extends Event {
    private final Set<Class<?>> testClasses = new LinkedHashSet<>();

    public void register(Class<?> testClass) {
        testClasses.add(testClass);
    }
}
