package org.glassfish.avatar.compiler;

import org.glassfish.avatar.archive.Module;

/**
 * One step of the compiler. It runs on every module set of the parent chain; a step that
 * modifies the archive runs only on writable sets.
 */
public abstract class Transform {

    private final String name;
    private final boolean modifiesArchive;

    protected Transform(String name, boolean modifiesArchive) {
        this.name = name;
        this.modifiesArchive = modifiesArchive;
    }

    public String getName() {
        return name;
    }

    public boolean modifiesArchive() {
        return modifiesArchive;
    }

    public abstract void execute(State state) throws Exception;

    /**
     * True when the destination is missing, or older than the source or than the state's base
     * time. A missing file has the time -1 (or 0 in a zip).
     */
    protected boolean shouldUpdate(Module srcModule, Module.Directory srcDir, String srcPath,
            Module dstModule, Module.Directory dstDir, String dstPath, State state) {
        long dstTime = dstModule.getLastModifiedTime(dstDir, dstPath);
        if (dstTime <= 0) {
            return true;
        }
        return srcModule.getLastModifiedTime(srcDir, srcPath) > dstTime
                || state.getBaseLastModifiedTime() > dstTime;
    }
}
