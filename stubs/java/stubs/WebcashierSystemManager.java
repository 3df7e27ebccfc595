/*
 * Stand-in for the payment app's SystemManager service (package ru.talriria.webcashier, another
 * program): it answers isActive with what its runner sets.
 */
package stubs;

import ru.talriria.util.ISystemManager;

public class WebcashierSystemManager extends ISystemManager.Stub {

    public volatile boolean active;

    public WebcashierSystemManager(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isActive() {
        return active;
    }
}
