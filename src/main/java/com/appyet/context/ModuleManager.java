/*
 * Looks modules up through the database and holds the id of the open one, null until
 * setActiveModule is called.
 */
package com.appyet.context;

import com.appyet.data.Module;

/** The stored modules, and which one the user has open. */
public class ModuleManager {
    private final ApplicationContext appContext;
    public Long activeModuleId;

    public ModuleManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public Module getModule(Long moduleId) {
        // Returns null for an id that is not stored; flagged-deleted modules are still returned.
        return appContext.database.getModuleById(moduleId);
    }

    public void setActiveModule(Long moduleId) {
        activeModuleId = moduleId;
    }
}
