package com.appyet.context;

import com.appyet.data.Module;

/** The modules of the app, as stored in the database, and the one the user is in. */
public class ModuleManager {
    private final ApplicationContext appContext;
    public long activeModuleId;

    public ModuleManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public Module getModule(long moduleId) {
        return appContext.database.getModuleById(moduleId);
    }

    public void setActiveModule(long moduleId) {
        activeModuleId = moduleId;
    }
}
