/*
 * Groups one kind of modules (view or service) of an archive under a root module, with a name
 * index and a link to the nearest ancestor archive's set. Access is guarded by read/write locks.
 * acquireRead and acquireWrite lock the whole ancestor chain, top ancestor first, and return a
 * Release whose close unlocks in reverse. Most getters demand that the current thread holds some
 * lock, so callers wrap their use in try-with-resources. Name lookup and root-file lookup fall
 * back through the ancestors in order.
 */
package org.glassfish.avatar.archive;

import java.io.Closeable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.glassfish.avatar.util.Log;

public class ModuleSet implements Closeable, Iterable<Module> {

    /**
     * Holds the lock most recently taken by this thread and not yet released. assertLockHeld checks
     * only that one is set, not which set it belongs to.
     */
    private static final ThreadLocal<Lock> HELD = new ThreadLocal<Lock>();
    private final ModuleArchive archive;
    private final ModuleSet parent;
    private final boolean writable;
    private final Map<String, Module> index;
    private final Lock readLock;
    private final Lock writeLock;
    private final boolean compile;
    private Module root;
    private List<Module> modules;

    public class Release implements AutoCloseable {

        private Release parent;
        private Lock lock;
        private boolean write;
        private Lock previous;

        /**
         * The parent's Release is built, and its lock taken, before this constructor runs. The
         * previous thread-local value is saved for restoring on close.
         */
        Release(Release parent, Lock lock, boolean write) {
            this.parent = parent;
            this.lock = lock;
            this.write = write;
            log("acquiring");
            lock.lock();
            previous = HELD.get();
            HELD.set(lock);
            log("acquired");
        }

        /**
         * Releases this lock, then the ancestors' locks, the reverse of acquisition. Afterwards
         * HELD is what it was before they were taken, so an enclosing Release still counts.
         */
        public void close() {
            // This set's lock is released before the ancestors' locks, the reverse of acquisition.
            lock.unlock();
            HELD.set(previous);
            log("released");

            if (parent != null) {
                parent.close();
            }
        }

        private void log(String action) {
            if (Log.willLogFinest()) {
                StringBuilder b = new StringBuilder();
                b.append("Thread '");
                b.append(Thread.currentThread().getName());
                b.append("' ");
                b.append(action);
                b.append(' ');
                b.append(write ? "write" : "read");
                b.append(" lock for ");
                b.append(root.getName());
                Log.logFinest(b.toString());
            }
        }
    }

    /**
     * Every module must share the root's writability, or construction fails with an Error. The set
     * compiles if any module does. Duplicate names keep the last module in the index. The list is
     * wrapped read-only but not copied, so later changes to the caller's list show through.
     */
    public ModuleSet(ModuleArchive archive, ModuleSet parent, Module root, List<Module> modules) {
        this.archive = archive;
        this.parent = parent;
        this.writable = root.isWritable();
        this.root = root;
        this.modules = Collections.unmodifiableList(modules);
        index = new HashMap<String, Module>();
        boolean shouldCompile = false;
        for (Module m : modules) {
            index.put(m.getName(), m);
            boolean write = m.isWritable();
            if (write != writable) {
                throw new Error("All modules must either be writable or not, found mixture");
            }
            if (m.shouldCompile()) {
                shouldCompile = true;
            }
        }
        this.compile = shouldCompile;
        ReadWriteLock lock = new ReentrantReadWriteLock();
        this.readLock = lock.readLock();
        this.writeLock = lock.writeLock();
    }

    /**
     * Read locks are reentrant, but a thread holding a read lock cannot upgrade it to a write
     * lock, because ReentrantReadWriteLock does not support that.
     */
    public Release acquireRead() {
        return new Release(parent == null ? null : parent.acquireRead(), readLock, false);
    }

    public Release acquireWrite() {
        return new Release(parent == null ? null : parent.acquireWrite(), writeLock, true);
    }

    public ModuleArchive getArchive() {
        assertLockHeld();
        return archive;
    }

    public ModuleSet getParent() {
        assertLockHeld();
        return parent;
    }

    public Module getRoot() {
        assertLockHeld();
        return root;
    }

    public List<Module> getModules() {
        assertLockHeld();
        return modules;
    }

    /**
     * Fixed at construction, so no lock is checked here.
     */
    public boolean shouldCompile() {
        return compile;
    }

    public boolean isSingle() {
        assertLockHeld();
        // True for the single-module layout, where the only module is the root itself, such as
        // addModules' "application" module.
        return modules.size() == 1 && modules.get(0) == root;
    }

    /**
     * Needs a held lock like getModules, so iteration must happen inside an acquired Release.
     */
    public Iterator<Module> iterator() {
        return getModules().iterator();
    }

    /**
     * The local index is searched first, so a local module shadows an ancestor's module of the
     * same name.
     */
    public Module find(String moduleName) {
        assertLockHeld();
        Module result = index.get(moduleName);
        if (result == null && parent != null) {
            result = parent.find(moduleName);
        }
        return result;
    }

    public boolean isWritable() {
        assertLockHeld();
        return writable;
    }

    /**
     * Root and modules are nulled afterwards, so a repeated close does nothing.
     */
    public void close() {
        if (root != null) {
            root.close();
            for (Module m : modules) {
                m.close();
            }
            root = null;
            modules = null;
        }
    }

    public String toString() {
        return root.toString();
    }

    /**
     * Tries this set's root, then each ancestor's root in turn, and returns the first hit or null.
     */
    public ModuleFile findRootFile(Module.Directory directory, String relativePath) {
        assertLockHeld();
        ModuleFile result;
        ModuleSet parent = this.parent;
        for (result = root.getFile(directory, relativePath);
                result == null && parent != null;
                result = parent.getRoot().getFile(directory, relativePath), parent = parent.getParent());
        return result;
    }

    private void assertLockHeld() {
        // Only the thread-local is checked, so a lock taken on any set satisfies it.
        if (HELD.get() == null) {
            throw new IllegalStateException("Lock not acquired");
        }
    }
}
